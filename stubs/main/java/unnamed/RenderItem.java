// Stand-in for the streaming library's filter base class.
package unnamed;

public abstract class RenderItem {
}
