/*
 * Builds a grid of images of a 3D node, one for each heading and pitch pair, one image per call,
 * and then returns the stored image nearest to a requested angle. prepare stores the angle arrays
 * and allocates the frame array, and outside mode 4 it builds an M3G World holding the node and
 * the camera. renderNextFrame is called repeatedly until it returns false, after which frameFor
 * and remainingFrames read the results. Frames are stored heading-major, at headingIndex *
 * pitchCount + pitchIndex. Mode 0 renders each image with transparency, and mode 4 loads prebuilt
 * images from resources instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class RotationFrameCache {
	public Image[] frames;
	public Image[] thumbnails;
	public float[] headings;
	public float[] pitches;
	/**
	 * Counts the frames stored so far and is the slot the next frame goes into.
	 */
	public int frameIndex;
	public int headingCount;
	public int pitchCount;
	public Graphics3D graphics3D;
	public Node carNode;
	public byte[] pixelBuffer;
	public Vector items;
	public World scene;
	public int mode;
	public int width;
	public int height;

	/**
	 * graphics3D is fetched again in prepare because renderNextFrame clears it after the last
	 * frame.
	 */
	public RotationFrameCache(App app, int width, int height, int mode) {
		this.frames = null;
		this.pixelBuffer = null;
		this.thumbnails = null;
		this.headings = null;
		this.pitches = null;
		this.items = null;
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.graphics3D = Graphics3D.getInstance();
		this.frames = null;
		this.thumbnails = null;
	}

	/**
	 * Drops the image and angle references and empties items if it exists.
	 */
	public final void release() {
		if (this.thumbnails != null) {
			this.thumbnails = null;
		}

		if (this.frames != null) {
			this.frames = null;
		}

		if (this.headings != null) {
			this.headings = null;
		}

		if (this.pitches != null) {
			this.pitches = null;
		}

		if (this.items != null) {
			this.items.removeAllElements();
		}
	}

	/**
	 * The heading and pitch arrays are kept by reference rather than copied. Any earlier set of
	 * frames is released first.
	 */
	public final void prepare(Node carNode, Camera camera, Node sceneRoot,
			float[] headings, float[] pitches, int headingCount, int pitchCount) {
		if (this.frames != null || this.thumbnails != null) {
			this.release();
		}

		this.carNode = carNode;
		this.headings = headings;
		this.pitches = pitches;
		this.headingCount = headingCount;
		this.pitchCount = pitchCount;
		this.frames = new Image[headingCount * pitchCount];
		this.frameIndex = 0;
		// Mode 4 needs no 3D scene, because its frames come from image files.
		if (this.mode == 4) {
			return;
		}

		this.graphics3D = Graphics3D.getInstance();

		this.scene = new World();
		this.scene.setBackground(new Background());
		// Colour clearing is off so the key-colour fill done before each render is kept behind the
		// model.
		this.scene.getBackground().setColorClearEnable(false);
		this.pixelBuffer = new byte[this.width * this.height * 4];

		for (int i = 0; i < this.width * this.height * 4; ++i) {
			this.pixelBuffer[i] = 0;
		}

		float[] pos = new float[3];
		// The camera is placed at sceneRoot's translation.
		sceneRoot.getTranslation(pos);
		camera.setTranslation(pos[0], pos[1], pos[2]);
		this.scene.addChild(this.carNode);
		this.scene.addChild(camera);
		this.scene.setActiveCamera(camera);
	}

	public final boolean renderNextFrame() {
		if (this.frameIndex == this.headingCount * this.pitchCount) {
			return false;
		} else {
			if (this.mode != 4) {
				// Splits the index heading-major. For example, with pitchCount 3 frame 7 uses
				// heading 2 and pitch 1.
				float head = this.headings[this.frameIndex / this.pitchCount];
				float pitch = this.pitches[this.frameIndex % this.pitchCount];
				// Sets the pitch about the X axis, then applies the heading about the Z axis on
				// top of it.
				this.carNode.setOrientation(pitch, 1.0F, 0.0F, 0.0F);
				this.carNode.preRotate(head, 0.0F, 0.0F, 1.0F);
			}

			int keyColor;
			Image buffer;
			int x;
			switch (this.mode) {
				case 0:
					// Fill with a key colour, render, then make key-coloured pixels transparent
					buffer = Image.createImage(this.width, this.height);
					Graphics graphics = buffer.getGraphics();
					// Uses the colour the display can actually show, so the later comparison
					// matches the rendered pixels.
					keyColor = graphics.getDisplayColor(5242380);
					graphics.setColor(keyColor);
					graphics.fillRect(0, 0, this.width, this.height);
					this.graphics3D.bindTarget(graphics, true, 0);
					this.graphics3D.render(this.scene);
					this.graphics3D.releaseTarget();
					Image partial = null;

					try {
						App.collectGarbage();
						int[] pixels = new int[this.width * this.height * 4];
						buffer.getRGB(pixels, 0, this.width, 0, 0, this.width,
								this.height);

						for (x = 0; x < this.width * this.height; ++x) {
							// Only the RGB bits are compared; matching pixels become fully
							// transparent because the image is created with alpha.
							if ((pixels[x] & 16777215) == keyColor) {
								pixels[x] = 0;
							}
						}

						partial = Image.createRGBImage(pixels, this.width,
								this.height, true);
					} catch (Throwable e) {
					}

					this.frames[this.frameIndex++] = partial;
					break;
				case 4:
					try {
						// The path is "/hud/wheel1" followed by the frame index, so index 3 gives
						// "/hud/wheel13.png". On failure the index does not advance and the same
						// frame is tried on the next call.
						this.frames[this.frameIndex] = Resources
								.loadImage("/hud/wheel1" + this.frameIndex
										+ ".png");
						this.frameIndex++;
					} catch (Throwable e) {
					}
			}

			// After the last frame the scene objects are dropped, so prepare must run again before
			// another set can be rendered.
			if (this.frameIndex == this.headingCount * this.pitchCount) {
				this.scene = null;
				this.pixelBuffer = null;
				this.carNode = null;
				this.graphics3D = null;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Picks the stored frame whose heading and pitch are nearest to the request, also trying each
	 * stored angle shifted by +360 and by -360. For example, stored 350 against a request of 10
	 * gives min(340, 700, 20) = 20. If the chosen frame is not rendered yet or is null, frame 0 is
	 * returned, which can itself be null.
	 */
	public final Image frameFor(float heading, float pitch) {
		float minDiff = 360.0F;
		int closestHeading = 0;

		for (int i = 0; i < this.headingCount; ++i) {
			float headingDiff;
			if ((headingDiff = MathUtil.min(
					MathUtil.abs(this.headings[i] - heading),
					MathUtil.min(MathUtil.abs(this.headings[i] + 360.0F - heading),
							MathUtil.abs(this.headings[i] - 360.0F - heading)))) < minDiff) {
				minDiff = headingDiff;
				closestHeading = i;
				if (minDiff == 0.0F) {
					break;
				}
			}
		}

		minDiff = 360.0F;
		int closestPitch = 0;

		float pitchDiff;
		for (int i = 0; i < this.pitchCount; ++i) {
			if ((pitchDiff = MathUtil.min(
					MathUtil.abs(this.pitches[i] - pitch),
					MathUtil.min(MathUtil.abs(this.pitches[i] + 360.0F - pitch),
							MathUtil.abs(this.pitches[i] - 360.0F - pitch)))) < minDiff) {
				minDiff = pitchDiff;
				closestPitch = i;
				if (minDiff == 0.0F) {
					break;
				}
			}
		}

		// Only slots below frameIndex have been produced, so later ones are not used yet.
		if (closestHeading * this.pitchCount + closestPitch < this.frameIndex
				&& this.frames[closestHeading * this.pitchCount + closestPitch] != null) {
			return this.frames[closestHeading * this.pitchCount + closestPitch];
		} else {
			return this.frames[0];
		}
	}

	/**
	 * For example, 8 headings times 2 pitches with 5 frames done leaves 11.
	 */
	public final int remainingFrames() {
		return this.headingCount * this.pitchCount - this.frameIndex;
	}
}
