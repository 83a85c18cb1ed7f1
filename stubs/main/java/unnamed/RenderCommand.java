// Stand-in for the streaming library's GL command: 5 clears the filter chain, 1 appends item.
package unnamed;

public final class RenderCommand {
    public final int type;
    public final RenderItem item;

    public RenderCommand(int type, RenderItem item) {
        this.type = type;
        this.item = item;
    }
}
