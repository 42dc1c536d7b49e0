// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Loader. Nothing is
// drawn by this package, and no .m3g file is read.
//
// load(name) gives one root object:
//   - a name ending in ".png": an Image2D made from Image.createImage(name) (IOException when
//     the image cannot be read);
//   - a name ending in ".m3g": a new placeholder scene, the same shape for every file (the game's
//     scenes are not shipped), so that every caller can navigate it:
//
//       World                 active camera = child 1
//         0: Group
//              0: Mesh        (one submesh, appearance null)
//              1: Group
//              2: Group       5 children, each a Mesh
//                   0..4: Mesh
//              3: Group
//              4: Group
//         1: Camera           perspective 60 degrees, aspect 1, near 0.1, far 100
//
//     No node has a user ID, so find(id) finds nothing in it for any id but 0. Callers:
//     intro.m3g and developed.m3g render the World; lighter.m3g uses child 0's child 2 and its
//     5 children; car_normal.m3g uses child 0 (Mesh 0, wheel Groups 1..4) and removes root child 1;
//     Car_collisionOne.m3g's root is added to a Group; objects_*.m3g, start_marking.m3g and
//     marks_yellow.m3g need a Group/Node root;
//   - any other name: IOException.
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        if (name.endsWith(".png")) {
            // Always RGBA; JSR 184 takes the format from the PNG's colour type.
            return new Object3D[] { new Image2D(Image2D.RGBA, Image.createImage(name)) };
        }
        if (name.endsWith(".m3g")) {
            return new Object3D[] { placeholder() };
        }
        throw new IOException("unsupported file: " + name);
    }

    private static World placeholder() {
        Group body = new Group();
        body.addChild(mesh());
        body.addChild(new Group());
        Group five = new Group();
        for (int i = 0; i < 5; i++) {
            five.addChild(mesh());
        }
        body.addChild(five);
        body.addChild(new Group());
        body.addChild(new Group());
        Camera camera = new Camera();
        camera.setPerspective(60.0F, 1.0F, 0.1F, 100.0F);
        World world = new World();
        world.addChild(body);
        world.addChild(camera);
        world.setActiveCamera(camera);
        return world;
    }

    private static Mesh mesh() {
        return new Mesh(new VertexBuffer(), new TriangleStripArray(new int[] { 0, 1, 2 }, new int[] { 3 }), null);
    }
}
