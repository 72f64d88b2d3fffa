// Stand-in for the M3G (JSR-184) renderer: scene graph node.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
