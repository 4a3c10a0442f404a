/*
 * Runs as a minimum-priority thread that loads one Shape3D per name from "objects/<name>.zip"
 * through Mesh.loadShape, filling shapes in name order. percentLoaded reports progress from the
 * non-null slots. getShape returns a copy with its own vertex array, while the index, texture and
 * color arrays stay shared with the loaded shape.
 */
import java.applet.Applet;

import plutonium.genesis.Shape3D;

public class ShapeLoader extends Thread {
	
	public Applet applet;
	public String[] names;
	public Shape3D[] shapes;
	public boolean done = false;
	
	public int percentLoaded() {
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			if (shapes[i]!=null) {
				count++;
			}
		}
		// Rounds to a whole percent, e.g. 2 of 3 loaded gives 67.
		return (int) Math.round(count * 100.0 / names.length);
	}
	
	public ShapeLoader(String[] names, Applet applet) {
		this.applet = applet;
		this.names = names;
		shapes = new Shape3D[names.length];
		this.setPriority(MIN_PRIORITY);
	}
	
	public Shape3D getShape(String name) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				Shape3D shape = shapes[i];
				Shape3D copy = new Shape3D();
				copy.vertex = new float[shape.vertex.length];
				System.arraycopy(shape.vertex,0,copy.vertex,0,copy.vertex.length);
				copy.vertexIndex = shape.vertexIndex;
				copy.textureUV = shape.textureUV;
				copy.textureIndex = shape.textureIndex;
				copy.color = shape.color;
				copy.colorIndex = shape.colorIndex;
				copy.textureName = shape.textureName;
				return copy;
			}
		}
		return null;
	}
	
	public void run() {
		for (int i = 0; i < names.length; i++) {
			shapes[i] = Mesh.loadShape("objects/"+names[i]+".zip", applet);
		}
		Thread.currentThread().stop();
	}
	
}
