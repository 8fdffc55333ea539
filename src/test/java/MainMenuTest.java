import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void loadingGivesWayToTheMainMenu() throws Exception {
		Game.start();
		assertEquals(100, Effects.loadProgress);
	}
}
