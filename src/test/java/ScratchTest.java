import org.junit.Test;

public class ScratchTest {
    @Test
    public void smoke() throws Exception {
        Game g = MidletHarness.startFresh();
        MidletHarness.toMainMenu();
        MidletHarness.newGame();
        g.camX = 12;
        Unit u = g.actors[1];
        for (int i = 0; i < 60; i++) {
            if (u.state == 0 || u.state == 6) u.reset();
            u.posX = g.cursorX + 8; u.posY = g.cursorY - 8; u.col = u.posX / 10; u.row = u.posY / 10;
            MidletHarness.frames(1);
            System.out.print(u.state + "/" + u.timer + "/" + u.active + "/" + u.kind + "/" + g.camX + " ");
        }
    }
}
