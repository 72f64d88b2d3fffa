package mcloud.sik.common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Class represents one functional module of the SIK encapsulating
 * all necessary logic and visual interface.
 */
public abstract class Module implements Resources {

    public byte state = -1;

    protected Module()
    {
    }

    /**
     * Method must be overridden in each module to activate the module
     *
     * @param params Array of objects to initialize the module
     * @return Activation state. True when module wants to be shown immediately after initialization
     */
    public abstract boolean initActive(Object[] params);

    /**
     * Passes a value from the host to the module (see SIK.informModule)
     */
    public void inform(int valueId, Object[] params)
    {
    }

    public void smsSenderCallback(int reason)
    {
    }

    /**
     * Destroys module
     */
    public abstract void destroy();

    /**
     * Returns true if this module is in an activated state
     */
    public abstract boolean isEnabled();

    public void paint(Graphics g)
    {
    }

    public void keyPressed(int keyCode)
    {
    }

    public void keyRepeated(int keyCode)
    {
    }

    public void cycle()
    {
    }

    public void commandAction(Command c)
    {
    }

    protected void pointerDragged(int x, int y)
    {
    }

    protected void pointerPressed(int x, int y)
    {
    }

    /**
     * Call this method to init another state of the module
     */
    public synchronized void setState(byte newState)
    {
        initState(newState);
        SIK.instance.repaint();
        SIK.instance.serviceRepaints();
    }

    /**
     * Use this method to init module state-dependent fields
     */
    public abstract void initState(byte newState);

    /**
     * Returns true if module needs to be painted
     */
    public boolean needPaint()
    {
        return false;
    }

    public String getString(int tag)
    {
        return null;
    }
}
