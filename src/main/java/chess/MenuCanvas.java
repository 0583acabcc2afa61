package chess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the logo, splash, main menu and settings screens, driven by screenState and repainted
 * about every 300 ms by its own thread.
 */
final class MenuCanvas extends Canvas implements Runnable {
    private ChessMIDlet midlet;
    private int width = 240;
    private int height = 320;
    private Thread  thread;
    private boolean visible;
    /**
     * Only states 0 through 3 are drawn; advanceFrame increments past 1 into 2, so the splash
     * screens always lead straight to the main menu.
     */
    private byte screenState = 0;                        // Variable to control the states of the splash screen. 0: logo screen, 1: splash screen, 2: main menu, 3: settings screen
    private Image splashImage = null;                    // The splash image
    private Image logoImage = null;                      // The logo image
    private byte frameCounter = 0;                       // Repaint counter for the splash screen
    private int menuTop = 0;                             // Top location for main menu
    private int itemSpacing = 30;				// Space between elements of the main menu
    private Image unselectedImages[] = new Image[4];     // Images of the items in the main menu when not selected
    private Image selectedImages[] = new Image[4];       // Images of the items in the main menu when selected
    private Image settingsUnselectedImages[] = new Image[4];       // Images of the items in the settings screen when not selected
    private Image settingsSelectedImages[] = new Image[4];       // Images of the items in the settings screen when selected
    /**
     * Shared by both menus, so each state change resets it to a row that exists in the new menu.
     */
    private int selectedIndex = 0;                               // Selected index of the current menu
    private int highlightOffset = 0;                     // Offset for highlight image
    Image backImage; // Images for the user interface
    Image backButtonImage;
    Image menuBackground;
  
    private Image highlightImage;
    
    private Image selectedLevelOneImage;		// Images of the items in the settings screen when selected
    private Image selectedLevelTwoImage;
    private Image selectedSoundOffImage;
    private Image selectedMusicOffImage;
    private Image selectedExtraSettingImage;
    private Image unselectedLevelOneImage;		// Images of the items in the settings screen when not selected
    private Image unselectedLevelTwoImage;
    private Image unselectedSoundOffImage;
    private Image unselectedMusicOffImage;
    private Image unselectedExtraSettingImage;
    private Image selectImage;                // Select image for bottom left hand corner
    private Image exitImage;                  // Exit image for bottom right hand corner
    /**
     * Images load before the layout values are set, and the 240x320 field defaults are always
     * overwritten with a fixed 128x160 layout, whatever the real screen size.
     */
    public MenuCanvas(ChessMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        loadImages();
        width = 128;
	height = 160;
	menuTop = 39;
	itemSpacing = 25;
	highlightOffset = 2;
    }
    
    /** This method loads the images into their variables. */
    private void loadImages() {
       
        // One try covers every image, so a single missing file leaves it and every later image
        // null, and paint then fails on the first null it draws.
        try {
            splashImage = Image.createImage("/images/splash.png");
            backButtonImage = Image.createImage("/images/backButton.png");
            logoImage = Image.createImage("/images/logo.jpg");
            menuBackground = Image.createImage("/images/menu.png");
            selectImage = Image.createImage("/images/select.png");
            exitImage = Image.createImage("/images/exit.png");
            backImage = Image.createImage("/images/back.png");
            highlightImage = Image.createImage("/images/selection.png");

            // Main menu images loaded here
            for (int i = 0; i < unselectedImages.length; i++) {
                unselectedImages[i] = Image.createImage("/images/un" + (i+1) + ".png");
                selectedImages[i] = Image.createImage("/images/sel" + (i+1) + ".png");
            }
            for (int i = 0; i < settingsUnselectedImages.length; i++) {
                settingsUnselectedImages[i] = Image.createImage("/images/setun" + (i+1) + ".png");
                settingsSelectedImages[i] = Image.createImage("/images/setsel" + (i+1) + ".png");
            }
            selectedLevelOneImage = Image.createImage("/images/setsel11.png");
            selectedLevelTwoImage = Image.createImage("/images/setsel111.png");
            selectedSoundOffImage = Image.createImage("/images/setsel21.png");
            selectedMusicOffImage = Image.createImage("/images/setsel31.png");
            selectedExtraSettingImage = Image.createImage("/images/setsel41.png");
            unselectedLevelOneImage = Image.createImage("/images/setun11.png");
            unselectedLevelTwoImage = Image.createImage("/images/setun111.png");
            unselectedSoundOffImage = Image.createImage("/images/setun21.png");
            unselectedMusicOffImage = Image.createImage("/images/setun31.png");
            unselectedExtraSettingImage = Image.createImage("/images/setun41.png");
            
           
        } catch (Exception e) {
            System.out.println("Error in MenuCanvas loadImages()");
        }
    }

    /** Signals the canvas that it is being displayed and wakes the animation thread. */
    public final void showNotify() {
        visible = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        // Wakes the animation thread if it is blocked in wait() after an earlier hideNotify.
        waitOrNotify(-1);
    }

    /** Signals the canvas that it is not being displayed. */
    public final void hideNotify() {
        visible = false;
    }

    /** This paint method will switch back and forth through four screens based on the screenState value. */
    public final void paint(Graphics g) {
        // Clear the screen
        g.setColor(0, 0, 0);
        // Clears only the fixed 128x160 area, not the real canvas size.
        g.fillRect(0, 0, width, height);

        // Draw the different states of the splash screen
        switch (screenState) {
            case 0: { // Draw the logo splash image, then switch screens to next state after a few paints
                g.drawImage(logoImage, 0, 0, 0);
                // Each timer repaint counts one frame, so each splash screen stays up for four
                // paints, about 1.2 seconds at 300 ms each.
                advanceFrame();
                break;
            }
            case 1: { // Draw the normal splash image, then switch to main menu after a few paints
                g.drawImage(splashImage, 0, 0, 0);
                advanceFrame();
                break;
            }
            case 2: { // Draw the main menu
                g.drawImage(menuBackground, 0, 0, 0);
                for (int i=0;i<selectedImages.length;i++) {
                    if (i==selectedIndex) {
                        // Row i's top is menuTop + itemSpacing*i, for example 39 + 25*2 = 89 for
                        // the third row; the highlight is drawn highlightOffset (2) pixels higher
                        // so it frames the item.
                        g.drawImage(highlightImage, (width-highlightImage.getWidth())/2, menuTop+(itemSpacing*i)-highlightOffset, 0);
                        g.drawImage(selectedImages[i], (width-selectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                    } else
                        g.drawImage(unselectedImages[i], (width-unselectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                }
                g.drawImage(selectImage, 1, height-selectImage.getHeight() -2, 0);
                g.drawImage(exitImage, width-exitImage.getWidth()-1, height-exitImage.getHeight()-2, 0);
                break;
            }
            case 3: { // Draw the settings screen
                g.drawImage(menuBackground, 0, 0, 0);
                for (int i=0;i<settingsSelectedImages.length;i++) {
                    if (i==selectedIndex) {
                        g.drawImage(highlightImage, (width-highlightImage.getWidth())/2, menuTop+(itemSpacing*i)-highlightOffset, 0);
                        // Each settings row shows its base image or a variant image that reflects
                        // the current setting value.
                        switch (i)
                        {
                        case 0:
                			// Levels other than 0, 1 or 2 draw nothing on this row.
                			if(midlet.level == 0)
                                g.drawImage(settingsSelectedImages[i], (width-settingsSelectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else if(midlet.level == 1)
                                g.drawImage(selectedLevelOneImage, (width-selectedLevelOneImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else if(midlet.level == 2)
                                g.drawImage(selectedLevelTwoImage, (width-selectedLevelTwoImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 1:
                			// Any positive volume counts as on and shows the base image.
                			if(midlet.soundVolume > 0)
                                g.drawImage(settingsSelectedImages[i], (width-settingsSelectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(selectedSoundOffImage, (width-selectedSoundOffImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 2:
                			if(midlet.musicVolume > 0)
                                g.drawImage(settingsSelectedImages[i], (width-settingsSelectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(selectedMusicOffImage, (width-selectedMusicOffImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 3:
                			// The base image shows while extraSetting is false.
                			if(!midlet.extraSetting)
                                g.drawImage(settingsSelectedImages[i], (width-settingsSelectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(selectedExtraSettingImage, (width-selectedExtraSettingImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        }
                    } else
                        switch (i)
                        {
                        case 0:
                			if(midlet.level == 0)
                                g.drawImage(settingsUnselectedImages[i], (width-settingsUnselectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else if(midlet.level == 1)
                                g.drawImage(unselectedLevelOneImage, (width-unselectedLevelOneImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else if(midlet.level == 2)
                                g.drawImage(unselectedLevelTwoImage, (width-unselectedLevelTwoImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 1:
                			if(midlet.soundVolume > 0)
                                g.drawImage(settingsUnselectedImages[i], (width-settingsUnselectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(unselectedSoundOffImage, (width-unselectedSoundOffImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 2:
                			if(midlet.musicVolume > 0)
                                g.drawImage(settingsUnselectedImages[i], (width-settingsUnselectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(unselectedMusicOffImage, (width-unselectedMusicOffImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        case 3:
                			if(!midlet.extraSetting)
                                g.drawImage(settingsUnselectedImages[i], (width-settingsUnselectedImages[i].getWidth())/2, menuTop+(itemSpacing*i), 0);
                			else
                				g.drawImage(unselectedExtraSettingImage, (width-unselectedExtraSettingImage.getWidth())/2, menuTop+(itemSpacing*i), 0);
                			break;
                        }
                }
                g.drawImage(selectImage, 1, height-selectImage.getHeight() -2, 0);
                g.drawImage(backImage, width-backImage.getWidth()-1, height-backImage.getHeight()-2, 0);
                break;
            }
        }
    }

    /** Called when a key is pressed. */
    public final void keyPressed(int keyCode) {
       // Key code -6 is treated as the left softkey; it or FIRE activates the selected row.
       if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) { // Left softkey or fire is pressed
            if (screenState==2)
                // Switch to another screen
                switch (selectedIndex)
                {
                    case 0:
                        midlet.startNewGame();
                        break;
                    case 1:
                        // The settings menu opens with its first row selected.
                        selectedIndex=0;
                        screenState = 3;
                        break;
                    case 2:
                        midlet.infoForm.selectedItem = 0;
                        midlet.infoForm.wrapText("Come and test your skills in the game and beat the computer opponent. Keys: LEFT/RIGHT/UP/DOWN to move the cursor. FIRE/5 to make your choice and to make your move. \n\nControls for touch devices: Tap on any pieces to make your move. ");
                            midlet.playMusic("form");
                            midlet.display.setCurrent(midlet.infoForm);
                            break;
                    case 3:
                        midlet.infoForm.selectedItem = 1;
                        midlet.infoForm.wrapText("Developer Name : Acorn Studio Pvt. Ltd.\nApplication Name : Jungle Chess\n\nApp Version : V1.0\nAcorn Studio is a leading mobile entertainment company focused on the 100 million+ mobile subscriber base in India. We develop a range of branded and original mobile content that is highly relevant to the culturally diverse consumer base in the country.\n\nWe combine technology with a compelling experience to create innovate applications in the mobile environment. Acorn Studio also provides complete solutions for the development, deployment, targeting and tracking of promotional campaigns on emerging mobile platforms.Our wireless solutions integrate content of media companies, marketing messages and the consumer reach of wireless carriers. For more details please visit us at http://www.acornstudio.example. ");
                            midlet.playMusic("form");
                            midlet.display.setCurrent(midlet.infoForm);
                            break;
                } else if (screenState==3)
                // Toggle the selected setting
                switch (selectedIndex)
                {
                    // Selecting cycles the level through 0, 1 and 2.
                    case 0:
                        if(midlet.level == 0)
                        	midlet.level = 1;
                        else if(midlet.level == 1)
                        	midlet.level = 2;
                        else
                        	midlet.level = 0;
                        
                        break;
                    case 1:
                    	if(midlet.soundVolume > 0)
                    		midlet.soundVolume = 0;
                        else   
                    		midlet.soundVolume = 5;

                        break;
                    case 2:
                        if(midlet.musicVolume > 0)
                            midlet.musicVolume = 0;
                        else
                            midlet.musicVolume = 5;
                        // This reads the value just after the toggle, so old is 0 only when music
                        // was just turned off, and that case is already taken by the branch above.
                        int old = midlet.musicVolume;
                    	if(midlet.musicVolume == 0)
                            midlet.stopMusic();
                        else if(old == 0)
                            midlet.playMusic("form");
                        else {
                            midlet.loadMusic();
                    	    midlet.playMusic("form");
                        }
                        break;
                    case 3:
                    	if(!midlet.extraSetting)
                        	midlet.extraSetting = true;
                    	else
                    		midlet.extraSetting = false;
                    	break;
                }
        } else if (keyCode == -7) { // Right softkey
            if (screenState==2) {
                // Exiting from the main menu ends the app, so no repaint follows.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            } else if (screenState==3) {
                // Going back to the main menu reselects its second row, the one that opens
                // settings.
                selectedIndex=1;
                screenState=2;
            }
        } else if (getGameAction(keyCode) == Canvas.DOWN) {
            if (screenState==2) {
                // Up and down wrap round, for example from the last of four rows to row 0.
                selectedIndex = selectedIndex < selectedImages.length - 1 ? selectedIndex + 1 : 0;
            } else if (screenState==3) {
                selectedIndex = selectedIndex < settingsSelectedImages.length - 1 ? selectedIndex + 1 : 0;
            }
       } else if (getGameAction(keyCode) == Canvas.UP) {
            if (screenState==2) {
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : selectedImages.length - 1;
            } else if (screenState==3) {
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : settingsSelectedImages.length - 1;
            }
       }

        // Every key press repaints, even one that changed nothing.
        repaint();
    }

    /** Called when the pointer is pressed. */
    public final void pointerPressed(int x, int y) {
        // Check the bottom button touches
        if (y>=height-30) {
            // The bottom 30 pixels act as the softkeys, so a tap there is handled as key -6 or -7.
            if (x>1 && x<=selectImage.getWidth()) {
                keyPressed(-6); // Act as if the left softkey was pressed
                return;
            } else if (x>=width-backImage.getWidth()) {
                keyPressed(-7); // Act as if the right softkey was pressed
                return;
            }
        }

        // Check if the user has tapped on one of the menu items, then select and activate it
        if (screenState==2 || screenState==3) {
            // Hit areas use the highlight image's size for every row.
            for (int i=0;i<selectedImages.length;i++) {
                if (x>=(width-highlightImage.getWidth())/2 && x<=(width-highlightImage.getWidth())/2+highlightImage.getWidth() && y>=menuTop+(itemSpacing*i) && y<=menuTop+(itemSpacing*i)+highlightImage.getHeight()) {
                    selectedIndex = i;
                    keyPressed(-6);
                    break;
                }
            }
        }
    }

    /** Helper method to progress through all of the screens in the splash screen. */
    private void advanceFrame() {
        // frameCounter runs 0 to 3, one step per paint, before the state moves on.
        if (frameCounter <= 2) // Delay a few paints on each splash screen
            frameCounter++;
        else {
            screenState++;                                                                   // Go onto the next screen
            frameCounter = 0;
        }
    }

    /** Animates the canvas. */
    public final void run() {
        Thread currThread = Thread.currentThread();
        // The loop runs only while this thread is the one stored in thread; replacing or clearing
        // that field stops it.
        while (thread == currThread) {
            if (visible) {
                waitOrNotify(300);
                repaint();
            } else {
                // While hidden, the thread blocks until showNotify calls notify.
                waitOrNotify(0);
            }
        }
    }

    /** Convenience method wait and notify logic. */
    private void waitOrNotify(int wait) {
        try {
            synchronized (this) {
                if (wait == 0) {
                    // showNotify may have made it visible since run looked.
                    if (!visible)
                        wait();
                } else if (wait == -1) {
                    notify();
                } else {
                    wait(wait);
                }
            }
        } catch (Exception e) {
            // Do Nothing  otherwise
        }
    }
}
