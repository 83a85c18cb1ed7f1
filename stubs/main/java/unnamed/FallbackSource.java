// Stand-in for the streaming library's source that gives the picture without a camera.
package unnamed;

public class FallbackSource extends VideoSource {
}
