/*
 * STAND-IN for the X3D loader org.web3d.j3d.loaders.X3DLoader, which no registry reachable here
 * serves. It is the project's own small replacement, not that library: it reads only the X3D
 * nodes that the project's models use (Transform, Shape with Material and Box, Viewpoint).
 */
package org.web3d.j3d.loaders;

import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Loads an X3D file into a Scene: one view group per Viewpoint, and each DEF name mapped to its
 * node, a DEF'd Transform being handed out as a SharedGroup that holds it
 */
public class X3DLoader extends LoaderBase {
	
	public X3DLoader(int flags) {
		super(flags);
	}
	
	
	public Scene load(String fileName) throws FileNotFoundException {
		return load(new InputSource(new FileInputStream(fileName)));
	}
	
	
	public Scene load(URL url) {
		return load(new InputSource(url.toString()));
	}
	
	
	public Scene load(Reader reader) {
		return load(new InputSource(reader));
	}
	
	
	private Scene load(InputSource src) {
		SceneBase scene = new SceneBase();
		BranchGroup root = new BranchGroup();
		try {
			Element x3d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement();
			addChildren(x3d, root, scene);
		} catch (Exception e) {
			throw new ParsingErrorException(e.toString());
		}
		scene.setSceneGroup(root);
		return scene;
	}
	
	
	/** Adds the nodes built from the children of el to parent; other elements are walked through */
	private void addChildren(Element el, Group parent, SceneBase scene) {
		NodeList list = el.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (!(list.item(i) instanceof Element)) continue;
			Element child = (Element)list.item(i);
			String type = child.getTagName();
			String def = child.getAttribute("DEF");
			Node node;
			if (type.equals("Shape")) {
				node = shape(child);
			} else if (type.equals("Transform") || type.equals("Viewpoint")) {
				boolean view = type.equals("Viewpoint");
				Transform3D t = new Transform3D();
				t.set(new AxisAngle4f(floats(child, view ? "orientation" : "rotation", "0 0 1 0")));
				t.setTranslation(new Vector3f(floats(child, view ? "position" : "translation", view ? "0 0 10" : "0 0 0")));
				TransformGroup tg = new TransformGroup(t);
				addChildren(child, tg, scene);
				node = tg;
				if (view) {
					scene.addViewGroup(tg);
				} else if (def.length() > 0) {
					SharedGroup sg = new SharedGroup();
					sg.addChild(tg);
					scene.addNamedObject(def, sg);
					node = new Link(sg);
					def = "";
				}
			} else {
				addChildren(child, parent, scene);
				continue;
			}
			if (def.length() > 0) scene.addNamedObject(def, node);
			parent.addChild(node);
		}
	}
	
	
	/** A Shape's Box, lit with its Material's diffuse colour */
	private Node shape(Element el) {
		Material mat = new Material();
		mat.setDiffuseColor(new Color3f(floats((Element)el.getElementsByTagName("Material").item(0), "diffuseColor", "0.8 0.8 0.8")));
		Appearance app = new Appearance();
		app.setMaterial(mat);
		float [] size = floats((Element)el.getElementsByTagName("Box").item(0), "size", "2 2 2");
		return new Box(size[0] / 2, size[1] / 2, size[2] / 2, Primitive.GENERATE_NORMALS, app);
	}
	
	
	/** The numbers of attribute name, or of def where el lacks it */
	private static float [] floats(Element el, String name, String def) {
		String value = el == null ? "" : el.getAttribute(name);
		String [] parts = (value.length() > 0 ? value : def).trim().split("[\\s,]+");
		float [] f = new float[parts.length];
		for (int i = 0; i < f.length; i++) f[i] = Float.parseFloat(parts[i]);
		return f;
	}
	
}
