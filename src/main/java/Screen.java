/*
 * Every screen implements this contract: show and hide bracket the time it is active, paint2 draws
 * a frame, and the other methods receive key and pointer input.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {


	public void show();

    public void hide();

    public void paint2(Graphics g);

    public void keyReleased(int key);

    public boolean keyPressed(int key);

    public void keyRepeated(int key);

    public void pointerPressed(int x, int y);

    public void pointerReleased(int x, int y);

    public void pointerDragged(int x, int y);
}
