// Stand-in for the M3G (JSR-184) renderer: base class of the index buffers.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D
{
}
