/*
 * Stand-in for the pen's runtime (not part of the penlet): a background application. The host gives
 * it its context and logger, then calls the lifecycle methods.
 */
package com.belravan.penlet;

public abstract class Penlet {

    protected PenletContext context;
    protected Logger logger;

    public PenletContext getContext() {
        return context;
    }

    public abstract void initApp() throws PenletStateChangeException;

    public abstract void activateApp(int mode, Object[] initializationData);

    public abstract void deactivateApp(int options);

    public abstract void destroyApp();
}
