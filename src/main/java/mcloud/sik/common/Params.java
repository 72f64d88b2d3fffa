package mcloud.sik.common;

/**
 * Constants shared by the SIK, its modules and the host.
 * The callers use plain literals, so it holds none yet.
 */
public interface Params {
}
