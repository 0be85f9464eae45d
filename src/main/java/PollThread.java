/**
 * Polls the owner's dialog about every 20 ms while its enabled flag is set, passing each newly
 * pressed key, or 0, to Activator.handleKey. The dialog is fetched again on each pass, and the
 * loop ends only when enabled is false at the check.
 */
final class PollThread implements Runnable
{
    private final Activator owner;

    PollThread(Activator owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        MessageDialog dialog;
        
        for(dialog = Activator.getForm(owner); dialog.enabled; dialog = Activator.getForm(owner))
        {
            dialog = Activator.getForm(owner);
            
            int key = 0;
            // A changed pressedKey goes to handleKey once and resets to 0; otherwise handleKey gets 0.
            if (dialog.pressedKey != dialog.lastKey) 
            {
                // Example: pressedKey 5 with lastKey 0 delivers 5; the next poll sees pressedKey 0
                // differ from lastKey 5, so lastKey returns to 0 and handleKey gets 0.
                dialog.lastKey = dialog.pressedKey;
                dialog.pressedKey = 0;
                key = dialog.lastKey;
            }
            
            Activator.handleKey(owner, key);
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException interruptedexception) { 
                // Interruption is ignored; only the enabled flag stops the loop.
                ;    
            }
       }

    }
}
