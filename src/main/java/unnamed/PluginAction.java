package unnamed;

/** One piece of queued plugin work; DelayedTask runs it on the executor and answers for it. */
public interface PluginAction {
    void invoke() throws Exception;
}
