/*
 * Builds a window holding a Java3D canvas, loads X3D scenes into a map keyed by name, and
 * assembles them into one scene graph. Three wagon copies and a grassy plain are loaded; for each
 * scene, the shared groups are linked under a fresh TransformGroup. Lights are then added and the
 * graph is made live. The camera starts at the first wagon scene's first view group and is moved
 * by the keyboard. The constructor runs initialize, which sets the content pane before init3D adds
 * the canvas to it.
 */
import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Link;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.web3d.j3d.loaders.X3DLoader;

/**
 * A frame showing X3D wagons on a plain, navigable by keyboard
 */
public class ChaseDaTrain extends JFrame {
	
	private JPanel jContentPane = null;
	
	/** Our Java3D canvas */
	protected Canvas3D canvas = null;
	
	/** The Java3D universe we're rendering in */
	protected SimpleUniverse univ = null;
	
	/** The scene BranchGroup */
	protected BranchGroup scene = null;
	
	/** The offset applied to the position of extracted objects */
	protected float eyeOffset = 0.03f;
	
	/**
	 * Width and height in pixels, used for both the frame and the canvas.
	 */
	protected static int SIZE = 400;
	
	/** Loaded scenes by model name */
	protected HashMap models = new HashMap();
	
	
	/**
	 * This is the default constructor
	 */
	public ChaseDaTrain() throws HeadlessException {
		super();
		initialize();
	}
	
	
	public static void main(String[] args) {
		ChaseDaTrain win = new ChaseDaTrain();
		win.setVisible(true);
	}
	
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(SIZE, SIZE);
		this.setContentPane(getJContentPane());
		this.setTitle("Chase Da Train");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Heavyweight popups are needed so Swing menus are not drawn beneath the heavyweight
		// Canvas3D.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		init3D();
	}
	
	
	private void init3D() {
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		canvas = new Canvas3D(config);
		canvas.setSize(SIZE, SIZE);
		this.getContentPane().add(canvas);
		this.pack();
		univ = new SimpleUniverse(canvas);
		
		// Load stuff
		Scene s = loadModel("wagon.x3d");
		// Each key gets its own loaded Scene; the first is also kept in s because its view groups
		// place the camera later.
		models.put("wagon", s);
		models.put("wagon2", loadModel("wagon.x3d"));
		models.put("wagon3", loadModel("wagon.x3d"));
		models.put("plain", loadModel("grassy_plain.x3d"));
		
		// Now put stuff into scene graph
		scene = new BranchGroup();
		
		// wtg groups all three wagons, and wt is reused between them. setTranslation replaces only
		// the translation, so the second wagon sits at z=7 and the third at z=14.
		TransformGroup wtg = new TransformGroup();
		Transform3D wt = new Transform3D();
		
		// Load wagons
		final float W_DIST = 7;
		
		System.out.println("Extracting wagon");
		TransformGroup tg = extractObjects((Scene)models.get("wagon"));
		tg.setCollidable(true);
		wtg.addChild(tg);
		
		TransformGroup tg2 = extractObjects((Scene)models.get("wagon2"));
		wt.setTranslation(new Vector3f(0, 0, W_DIST));
		// This replaces the (-0.03, 0.03, 0) transform that extractObjects gave the group, so only
		// the first wagon keeps that offset.
		tg2.setTransform(wt);
		tg2.setCollidable(true);
		wtg.addChild(tg2);
		
		TransformGroup tg3 = extractObjects((Scene)models.get("wagon3"));
		wt.setTranslation(new Vector3f(0, 0, W_DIST * 2));
		tg3.setTransform(wt);
		tg3.setCollidable(true);
		wtg.addChild(tg3);
		
		scene.addChild(wtg);
		
		System.out.println("Extracting plain");
		tg = extractObjects((Scene)models.get("plain"));
		// Capabilities must be set before addBranchGraph makes the branch live, since they cannot
		// be changed afterwards.
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg.setCollidable(true);
		scene.addChild(tg);
		
		addLights(scene);
		univ.addBranchGraph(scene);
		
		TransformGroup tgrp = univ.getViewingPlatform().getViewPlatformTransform();
		Transform3D t = new Transform3D();
		
		TransformGroup [] vg = s.getViewGroups();
		// The view group's transform is copied into t, then applied to the view platform, so the
		// viewer starts where the wagon file's first viewpoint stands.
		vg[0].getTransform(t);

		vg[0].setCollidable(true);
		tgrp.setTransform(t);
		
		try {
			KeyNavigatorBehavior keyNavBeh = new KeyNavigatorBehavior(tgrp);
			// The behavior only runs while the view platform's activation region overlaps this
			// unit sphere at the origin.
			keyNavBeh.setSchedulingBounds(new BoundingSphere(new Point3d(), 1.0));
			BranchGroup bg2 = new BranchGroup();
			bg2.addChild(keyNavBeh);
			univ.addBranchGraph(bg2);
		} catch (RestrictedAccessException e1) {
			System.out.println("BAAANG: Failed to add keynav to current scene; exc=" + e1);
		}
	}
	
	
	private void addLights(BranchGroup scene) {
		Color3f light1Color = new Color3f(1.8f, 1.8f, 1.8f);
		// The radius is Float.MAX_VALUE, so the directional light reaches the whole scene whatever
		// the centre.
		BoundingSphere bounds =
			new BoundingSphere(
				new Point3d(5.988f, 1.005f, 5.904f),
				Float.MAX_VALUE);
		
		AmbientLight al = new AmbientLight();
		al.setInfluencingBounds(new BoundingSphere(new Point3d(), Float.MAX_VALUE));
		scene.addChild(al);
		
		Vector3f light1Direction = new Vector3f(4.0f, -7.0f, -12.0f);
		DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
		
		light1.setInfluencingBounds(bounds);
		scene.addChild(light1);
	}
	
	
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// The panel is created lazily on the first call and reused by later calls.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
		}
		return jContentPane;
	}
	
	
	/**
	 * @param name the X3D file to load
	 * @return the loaded scene, or null if loading failed
	 */
	public Scene loadModel(String name) {
		Scene s = null;
		
		try {
			// LOAD_ALL asks for every part of the file, including the named objects and view
			// groups that init3D uses.
			Loader ldr = new X3DLoader(Loader.LOAD_ALL);
			s = ldr.load(name);
		} catch (Exception e) {
			// Any load error yields null; its cause is printed so that it is not lost.
			System.out.println("Failed to load " + name + "; exc=" + e);
			s = null;
		}
		return s;
	}
	
	
	/* ######################## PRIVATE FUNCTIONS ######################## */
	
	/** Extract Objects from the Scene
	 */
	private TransformGroup extractObjects(Scene s) {
		// set position
		Transform3D parentTG = new Transform3D();
		// With eyeOffset 0.03 this gives a translation of (-0.03, 0.03, 0).
		parentTG.setTranslation(new Vector3f(-eyeOffset, eyeOffset, 0.0f));
		TransformGroup mytg2 = new TransformGroup(parentTG);
		
		Hashtable table = s.getNamedObjects();
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object obj = table.get(key);
			
			// only shared groups are linked into the result
			System.out.println(key + " => " + obj.getClass().getName());
			// A SharedGroup cannot be a direct child, so it is referenced through a Link. Other
			// named objects are only reported.
			if (obj instanceof SharedGroup) {
				SharedGroup grp = (SharedGroup)obj;
				mytg2.addChild(new Link(grp));
				System.out.println("Adding link to " + key);
			} else {
				System.out.println("Skipping " + obj.getClass().getName());
			}
		}
		
		return mytg2;
	}
	
}
