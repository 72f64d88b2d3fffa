import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GhostRaceTest {

    // Ghost race from the menu: the player and the four ghosts of Stats.races, the ghosts held at
    // the start; a ghost that touches the player eats it, the race is lost, no next race
    @Test
    public void aGhostCatchingThePlayerEndsTheRaceLost() throws Exception {
        GameRunner.start();
        Menu menu = LastManStandingTest.toRace(GameLogic.GHOST_MODE);

        GameManager gm = (GameManager) GameRunner.frame().currentGame;
        RaceManager rm = gm.m_RaceManager;
        assertArrayEquals(new int[] {Stats.CHAR_PACMAN, Stats.CHAR_PINKY, Stats.CHAR_BLINKY, Stats.CHAR_INKY,
                Stats.CHAR_CLYDE}, rm.race[0]);
        for (int i = 1; i < rm.m_Karts.length; i++) {
            assertTrue(rm.m_Karts[i].ghostFrame > 0);
        }

        // Pinky, still held, just in front of the player
        Kart player = rm.m_Karts[0];
        // Six track units ahead along the player's driving direction.
        Vector3D at = Vector3D.add(player.getPosition(), Vector3D.scalarMul(6 * Track.mScale, player.getDirection()));
        rm.m_Karts[1].setPosition(at);
        // Old and new positions are set alike, so the kart holds the new place.
        rm.m_Karts[1].vOldPosition.set(at);
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.AFTER_RACE_INFO, 5000);
        assertTrue(player.eaten);
        assertFalse(gm.pass);

        Thread.sleep(2100);                   // a key counts 2 s after the result shows
        GameRunner.press(-6);
        GameRunner.waitFor(() -> menu.currentT == 15, 5000);
        // After a lost race no next race is offered, and the mode stays the ghost mode.
        assertFalse(menu.menuAfter_s[0]);
        assertEquals(GameLogic.GHOST_MODE, GameLogic.gameMode);
    }
}
