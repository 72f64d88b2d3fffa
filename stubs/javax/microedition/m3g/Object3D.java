// Stand-in for the M3G (JSR-184) renderer: base class of all scene objects.
package javax.microedition.m3g;

/**
 * This class is empty, unlike M3G's Object3D, which has user IDs, animate() and duplicate().
 */
public abstract class Object3D
{
}
