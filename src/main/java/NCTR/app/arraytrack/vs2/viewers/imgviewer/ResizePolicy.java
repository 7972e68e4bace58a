package NCTR.app.arraytrack.vs2.viewers.imgviewer;

/**
 * How a PrimaryImageDisplayPane sizes its image. NONE, the one policy the program uses, shows
 * it pixel for pixel; larger images are panned by dragging.
 */
public class ResizePolicy {

	public static final int NONE = 0;

	private final int type;

	public ResizePolicy(int type) {
		this.type = type;
	}
}
