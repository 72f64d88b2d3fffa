package com.cyreria.gamestore.common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Class represents one functional module encapsulating
 * all necessary logic and visual interface.
 */
public abstract class Module implements Resources {

    /**
     * Starts at -1, meaning no state has been set.
     */
    public byte state = -1;

    protected Module()
    {    
    }

    public String getName()
    {
        return this.getClass().getName();
    }

    /**
     * Method must be overridden in each module to activate the module
     *
     * @param params Array of objects to initialize the module
     * @return Activation state. True when module wants to be shown immediately after initialization
     */
    public abstract boolean initActive(Object[] params);

    public String getModuleValue(String key)
    {
        // By default the key is echoed back unchanged.
        return key;
    }

    public Object paramRequest(byte requestId)
    {
        return null;
    }
    
    public void timerCallback()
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
        // Subclass setup runs before the repaint, so the repaint draws the new state. The method
        // is synchronized, so two state changes never interleave.
        initState(newState);
        GameStore.instance.repaint();
        GameStore.instance.serviceRepaints();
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

    public int getOperationResult()
    {
        // -100 lies outside every status constant in IGamesStore, so it marks a module without an
        // operation result.
        return -100;
    }

    public boolean useTimer()
    {
        return false;
    }
    
    public String getString(int tag)
    {
        return null;
    }
}
