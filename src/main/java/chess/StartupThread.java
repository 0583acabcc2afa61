/*
 * Polls game.readyFlag every 100 ms on its own thread until it is nonzero, then calls game.onReady
 * from that thread.
 */
package chess;

final class StartupThread extends Thread
{
    private final Game game;
    StartupThread(Game game) 
    {
        this.game = game;
    }

    public final void run() 
    {

        // Wait until the game signals it is ready
        while(this.game.readyFlag == 0) 
        {
            try 
            {
                sleep(100L);
            } 
            catch (Exception e) 
            {
            }
        }

        this.game.onReady();
    }
}
