import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void startAppBuildsTheScreenAndItsLoopRuns() throws Exception {
        Phone.start();
        assertNotNull(CMIDlet.screen);
        assertSame(CMIDlet.screen, Phone.display().getCurrent());
        int before = GameScreen.tickCounter;
        Phone.frames(5);
        assertTrue(GameScreen.tickCounter >= before + 5);
    }
}
