/*
 * Shows a block of text on a full-screen canvas over the menu background, with an optional header
 * image, scroll arrows and a back button. wrapText splits the text into the lines array. paint
 * draws as many lines as fit from scrollOffset and records lastVisible. keyPressed and the pointer
 * handlers move scrollOffset within those limits, and the back key returns to the menu canvas.
 * While the canvas is shown, a background thread started by showNotify repaints it every 50 ms;
 * hideNotify parks that thread.
 */
package chess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCanvas
    extends Canvas implements Runnable
{
private String placeholder = "No Data ";
    private ChessMIDlet midlet;
    private String text;
    private int lineCount;
    private int scrollOffset;
    private int totalLines;
    private int lastVisible;
    private int canvasWidth;
    private int canvasHeight;
    private int lineHeight;
    /**
     * Wrapped lines; only the first lineCount entries are meaningful. growLines enlarges the array
     * five slots at a time.
     */
    private String[] lines = new String[] {
        null, null, null, null, null};
    private Font font;
    private int screenHeight;
    private int idleTicks;
    private Command leftCommand;
    private Command rightCommand;
    private boolean visible;
    private Thread animThread;
    private Image upImage;
    private Image downImage;
    private int arrowY;
    private int bottomBarHeight;
    private Image helpImage;
    private Image aboutImage;
    /**
     * Selects the header image: 0 draws the help image, 1 draws the about image, and any other
     * value draws none.
     */
    int selectedItem;
    /**
     * Y of the last press, compared against the release position to decide the scroll direction.
     */
    private int lastPointerY;
    private boolean ready;

    public MessageCanvas(ChessMIDlet midlet, String s)
    {
        // The system face, bold, medium size; lineHeight is taken from it below.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        selectedItem = -1;
        lastPointerY = -1;
        ready = false;
        this.midlet = midlet;
        setFullScreenMode(true);
        text = s;
        screenHeight = getHeight();
        canvasWidth = getWidth();
         // The layout is worked out for a fixed 128 by 160 area, replacing the measured width.
         canvasWidth = 128;
         canvasHeight = 160;
         // Height reserved at the bottom for the arrows and back button; text stops at 160 - 42 =
         // 118.
         bottomBarHeight = 32+10;
        // The arrows sit 32 pixels above the bottom edge, measured to their bottom.
        arrowY = (bottomBarHeight - 10);
        lineHeight = font.getHeight();
        idleTicks = 0;
        try
        {
            upImage = Image.createImage("/images/up.png");
            downImage = Image.createImage("/images/down.png");
            helpImage = Image.createImage("/images/help.png");
            aboutImage = Image.createImage("/images/about.png");
        }
        catch(Exception e) { }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
          g.drawImage(midlet.menuCanvas.menuBackground, 0, 0, 0);

        g.setFont(font);
        if(selectedItem == 0){
        	 g.drawImage(helpImage, (canvasWidth - helpImage.getWidth())/2, 35, 0);
        }
        else if(selectedItem == 1){
        	 g.drawImage(aboutImage, (canvasWidth - aboutImage.getWidth())/2, 35, 0);
        } 
        g.setColor(0,153,0);
        // wrapText always leaves at least one line, so the placeholder shows only before any text
        // has been wrapped.
        if (lineCount == 0){
        	g.drawString(placeholder,(canvasWidth - font.stringWidth(placeholder)) / 2, 50, Graphics.TOP | Graphics.LEFT);
		} else
        {
            if (lineCount != 1) {
   
                int y = 50;
                int i = scrollOffset;
                // draw lines until the bottom bar is reached
                while (i < lineCount ) {
                    // A line is drawn only if it ends above the bottom bar. With a 15-pixel font,
                    // lines start at y = 50, 65, 80 and 95; y = 110 would end at 125, past 118, so
                    // four lines show.
                    if( (y + lineHeight) >= (canvasHeight - bottomBarHeight))
                        break;
                    g.setColor(0,155,0);
                    g.setFont(font);
                     g.drawString(lines[i], (canvasWidth - font.stringWidth(lines[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
                    i++;
                    y += lineHeight;
                }
                // keyPressed reads this to decide whether scrolling down is still possible, so
                // scrolling depends on the last paint.
                lastVisible = i;
            } else {

                g.drawString(lines[0], (canvasWidth - font.stringWidth(lines[0])) / 2, 50, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(midlet.menuCanvas.backImage, canvasWidth-midlet.menuCanvas.backImage.getWidth()-1, canvasHeight-midlet.menuCanvas.backImage.getHeight()-2, 0);
        if(scrollOffset > 0 && lineCount > 1) {
            g.drawImage(upImage, (canvasWidth - upImage.getWidth())/2, canvasHeight - arrowY - upImage.getHeight(), 0);
        }
        // The down arrow is shifted right by the up arrow's width, so both can show side by side.
        if(lastVisible < lineCount && lineCount > 1) {
            g.drawImage(downImage, (canvasWidth - downImage.getWidth())/2 + upImage.getWidth(), canvasHeight - arrowY - upImage.getHeight(), 0);
        }
    }

    public final void removeCommand(Command command)
    {
        try
        {
            super.removeCommand(command);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(command == leftCommand)
        {
            leftCommand = null;
            return;
        }
        if(command == rightCommand)
        {
            rightCommand = null;
            return;
        }
        else
            return;
    }

    /**
     * The command goes to the superclass unless that call throws. Only then is it kept here: BACK,
     * CANCEL and EXIT as the right command, any other type as the left.
     */
    public final void addCommand(Command command)
    {
        int type;
        try
        {
            super.addCommand(command);
            return;
        }
        catch(Exception e) { }
        type = command.getCommandType();
        if(type == Command.BACK || type == Command.CANCEL || type == Command.EXIT)
            rightCommand = command;
        else
            leftCommand = command;
    }

    public final void setCommandListener(CommandListener commandlistener)
    {
        try
        {
            super.setCommandListener(commandlistener);
        }
        catch(Exception e)
        {
            return;
        }
    }
    
    public final void wrapText(String s) {
		// The width of one "M" plus 10 pixels is kept free, so a line may be at most 128 - em - 10
		// pixels wide.
		int em = font.stringWidth("M");
		scrollOffset=0;
		lineCount = 0;
		lines[lineCount] = "";
		String word = "";
		char[] chars = s.toCharArray();
		for (int i=0; i<chars.length; i++) {

			word += chars[i];
			if (font.stringWidth(lines[lineCount]) +
					font.stringWidth(word) > canvasWidth - em - 10) {
				// On a space, or when the word alone overflows an empty line, the word starts the
				// next line.
				if (chars[i]==' '
						|| lines[lineCount].length()==0) {
					// A word that alone overflows an empty line is cut before its last character
					// and stored as that line, and i is stepped back so the cut character is read
					// again. Long words are split this way across lines.
					if (lines[lineCount].length()>0) {
						lineCount++;
						growLines(lineCount);
					} else {
						word = word.substring(0, word.length()-1);
						i--;
					}
					lines[lineCount] = word;
					word = "";
					continue;
				} else {
					// Overflow in the middle of a word or on a line break opens a fresh empty line,
					// and the word keeps growing there or is closed below.
					if (lines[lineCount].length()>0) {
						lineCount++;
						growLines(lineCount);
					}
					lines[lineCount] = "";
				}
			}

			if (chars[i]==' ') {
					lines[lineCount] += word;
					word = "";
			} else if (chars[i]=='\n' || chars[i]=='\r'){
					// The line-break character itself is dropped, and a new empty line is opened.
					lines[lineCount] += word.substring(0, word.length()-1);
					lineCount++;
					growLines(lineCount);
					lines[lineCount] = "";
				word = "";
			}

		}

		// The last word has no space or line break after it to close it.
		lines[lineCount] += word;
		// lineCount becomes a count rather than the last index, so even empty input gives one
		// line.
		lineCount++;
		growLines(lineCount);
		totalLines=lineCount;
	}

	
	private void growLines(int k) {
		// Called after each increment of lineCount, so lines[lineCount] is always a valid slot.
		if (k==lines.length) {
			String[] newLines = new String[lines.length+5];
			System.arraycopy(lines, 0, newLines, 0, lines.length);
			lines=newLines;
			System.gc();
		}
	}
    
	public final void keyReleased(int keyCode){
	}
    public final void pointerPressed(int x, int y)
    {
    	// A tap in the bottom 20 pixels of the left zone (x up to 128 / 2 - 30 = 34) is passed on
    	// as key code -6.
    	if(x >= 0 && x<= canvasWidth /2 - 30)
    	{
    		if( y > (canvasHeight - 20))
    		keyPressed(-6);
    	}
    	else if( x>= (canvasWidth -  midlet.menuCanvas.backImage.getWidth())
    			&& y >  (canvasHeight - (midlet.menuCanvas.backImage.getHeight() ))){
    		// A tap on the back image is passed on as -7, which keyPressed treats as the back key.
    		keyPressed(-7);
    	}
    	lastPointerY = y;
    }

    public final void pointerReleased(int x,int y)
    {
    	// Dragging downward sends -1, which keyPressed treats as scrolling up, so the text follows
    	// the finger. A tap that does not move scrolls nothing.
    	if( y > lastPointerY) { // down 
    		keyPressed(-1);
    	}
    	else if( y < lastPointerY){
    		keyPressed(-2);
    	}
    }
    public final void keyPressed(int keyCode)
    {
    	System.out.println("keyCode: "  + keyCode);
        int gameAction = getGameAction(keyCode);
        // Key codes -2 and -1 are also sent by pointerReleased, so drags scroll the same way keys
        // do.
        if(gameAction == Canvas.DOWN || keyCode == -2) {
            if(totalLines > lastVisible)
                scrollOffset++;
        } else if(gameAction == Canvas.UP || keyCode == -1) {
            if(scrollOffset > 0)
                scrollOffset--;
        }

        if(gameAction != Canvas.FIRE && keyCode == -7){ // Back key
        	midlet.display.setCurrent(midlet.menuCanvas);
        }
        repaint();
    }

    public final void showNotify()
    {
        // Only one repaint thread is created. Later calls just wake it from its wait in run.
        if(animThread == null)
        {
            animThread = new Thread(this);
            animThread.start();
        }
        try
        {
            visible = true;
            idleTicks = 0;
            synchronized(this)
            {
                // Wakes run if it is blocked in wait() because the canvas was hidden.
                notify();
            }
        }
        catch(Exception e) { }
    }

    public final void hideNotify()
    {
        visible = false;
        System.gc();
    }

    public final void run()
    {
        try
        {
            Thread thread;
            thread = Thread.currentThread();
            do
            {
                // Ends the loop if animThread refers to a different thread.
                if(thread != animThread)
                    break;
                if(visible)
                {
                    synchronized(this)
                    {
                        // Paces repaints to about one every 50 ms. A notify from showNotify can
                        // end the wait early.
                        wait(50L);
                    }
                    repaint();
                    // Forces the queued repaint to finish before the next wait, so the loop does
                    // not outrun painting.
                    serviceRepaints();
                } else
                {
                    synchronized(this)
                    {
                        // showNotify may have made it visible since the check above.
                        if(!visible)
                            wait();
                    }
                }
            } while(true);
        }
        catch(Exception e) { }
    }
}
