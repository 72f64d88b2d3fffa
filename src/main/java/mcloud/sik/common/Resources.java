package mcloud.sik.common;

/**
 * Resource data used by the SIK modules (resource ids, JAD attribute names).
 * The callers use plain literals, so it holds none yet.
 */
public interface Resources {
}
