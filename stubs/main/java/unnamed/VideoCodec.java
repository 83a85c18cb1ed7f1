// Stand-in for the streaming library's codec list.
package unnamed;

public enum VideoCodec {
    H264, H265, AV1
}
