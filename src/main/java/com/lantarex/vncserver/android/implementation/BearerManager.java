/*
 * Registry of connection bearers keyed by command-string type, backed by a LinkedHashMap so that
 * getBearerInfo lists them in insertion order, built-ins first. addBearer resolves a class by
 * name, instantiates it reflectively, passing the manager's Context where it can, and stores it
 * under the given type. Failures are only logged, so the registry never holds a half-made bearer.
 * Reads and inserts lock the map, so bearers can be added while other threads look them up.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;

import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the bearers by command-string type. "L" (listen over TCP) and "C" (connect out over TCP)
 * are always present; addBearer adds or replaces one. A bearer class is made through its
 * (Context) constructor if it has one, else through its no-argument constructor.
 */
class BearerManager
{
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    private final Context context;
    private final Map<String, VncBearer> bearers = new LinkedHashMap<String, VncBearer>();

    BearerManager(Context context)
    {
        this.context = context;
        // The boolean is true only for the listening bearer.
        bearers.put("L", new TcpBearer("L", true));
        bearers.put("C", new TcpBearer("C", false));
    }

    /**
     * A class that cannot be found or made is logged and not added.
     */
    void addBearer(String name, String className)
    {
        try
        {
            // Class.forName loads and initializes the class; asSubclass throws ClassCastException
            // for a class that is not a VncBearer, which is caught below.
            addBearer(name, Class.forName(className).asSubclass(VncBearer.class));
        }
        catch (ClassNotFoundException e)
        {
            logger.log(Level.SEVERE, "Bearer class not found: " + className, e);
        }
        catch (ClassCastException e)
        {
            logger.log(Level.SEVERE, "Not a VncBearer: " + className, e);
        }
    }

    void addBearer(String name, Class<? extends VncBearer> clazz)
    {
        VncBearer bearer;
        try
        {
            try
            {
                // The (Context) constructor is tried first; only NoSuchMethodException leads to
                // the fallback.
                bearer = clazz.getConstructor(Context.class).newInstance(context);
            }
            catch (NoSuchMethodException e)
            {
                bearer = clazz.getConstructor().newInstance();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Failed to create bearer " + clazz.getName(), e);
            return;
        }
        synchronized (bearers)
        {
            // The same type replaces the old bearer, and LinkedHashMap keeps the entry's original
            // position in the listing.
            bearers.put(name, bearer);
        }
    }

    Enumeration<VncBearerInfo> getBearerInfo()
    {
        // Info is copied under the lock and enumerated afterward, so callers iterate without
        // holding it.
        Vector<VncBearerInfo> info = new Vector<VncBearerInfo>();
        synchronized (bearers)
        {
            for (VncBearer bearer : bearers.values())
            {
                info.add(bearer.getInfo());
            }
        }
        return Collections.enumeration(info);
    }

    /**
     * Returns null for a type with no bearer.
     */
    VncBearer getBearer(String type)
    {
        synchronized (bearers)
        {
            return bearers.get(type);
        }
    }
}
