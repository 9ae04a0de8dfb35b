/*
 * Checks a window built by ChaseDaTrain's constructor through its univ, models and canvas fields:
 * the starting view, movement from an arrow key, and model loading. Each test gets a fresh window
 * in setUp, which tearDown disposes, so no state carries between tests.
 */
import static org.junit.Assert.*;

import com.sun.j3d.loaders.Scene;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.media.j3d.SharedGroup;
import javax.media.j3d.Transform3D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window's jobs, through the program's own class as main builds it; needs a display
 */
public class ChaseDaTrainTest {
	
	private ChaseDaTrain win;
	
	@Before
	public void setUp() {
		win = new ChaseDaTrain();
	}
	
	@After
	public void tearDown() {
		win.dispose();
	}
	
	private Transform3D viewTransform() {
		Transform3D t = new Transform3D();
		// getTransform copies into t, so the returned value does not follow later view changes.
		win.univ.getViewingPlatform().getViewPlatformTransform().getTransform(t);
		return t;
	}
	
	@Test
	public void startSeesFromTheWagonViewpointAndLinksEveryModel() {
		Transform3D vg = new Transform3D();
		((Scene)win.models.get("wagon")).getViewGroups()[0].getTransform(vg);
		assertEquals(vg, viewTransform());
		
		// Every loaded model must name at least one object, and each named SharedGroup must be
		// live, meaning it is linked into the displayed scene.
		for (Iterator i = win.models.values().iterator(); i.hasNext();) {
			Scene s = (Scene)i.next();
			assertFalse(s.getNamedObjects().isEmpty());
			for (Iterator o = s.getNamedObjects().values().iterator(); o.hasNext();) {
				assertTrue(((SharedGroup)o.next()).isLive());
			}
		}
	}
	
	@Test
	public void arrowKeyMovesTheView() throws Exception {
		win.setVisible(true);
		// The pause lets the shown window settle before the baseline view is read.
		Thread.sleep(1000);
		Transform3D before = viewTransform();
		long now = System.currentTimeMillis();
		win.canvas.dispatchEvent(new KeyEvent(win.canvas, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		// The key is held for 300 ms, matching the release event's timestamp.
		Thread.sleep(300);
		win.canvas.dispatchEvent(new KeyEvent(win.canvas, KeyEvent.KEY_RELEASED, now + 300, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		Thread.sleep(500);
		assertNotEquals(before, viewTransform());
	}
	
	@Test
	public void loadModelGivesTheSceneOrNull() {
		assertTrue(win.loadModel("wagon.x3d").getViewGroups().length > 0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Output is captured to check that the missing file is reported; finally restores
			// System.out even if the assertion fails.
			assertNull(win.loadModel("no_such_model.x3d"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("no_such_model.x3d"));
	}
	
}
