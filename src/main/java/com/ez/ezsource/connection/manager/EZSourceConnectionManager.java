/*
 * Keeps one process-wide connection factory behind a static state machine, with every step taken
 * under a single lock. initialize stores the properties and listener and builds the factory
 * through initFactory. getCurrent hands out connections and rebuilds the factory lazily if a
 * release has closed it, while release returns connections and drops the factory once it reports
 * closed. uninitialize asks the factory to close; if connections are still open it waits in
 * WaitFactoryClose until release closes it. The allowReinit flag decides whether the manager ends
 * in Created, ready for another initialize, or in Shutdown.
 */
package com.ez.ezsource.connection.manager;

import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionFactory;
import com.ez.ezsource.connection.EZSourceFactoryProvider;
import com.ez.ezsource.connection.EZSourceNotificationListener;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EZSource Connection Manager.
 * 
 * Use: 
 * call method: initialize(java.util.Properties)
 * Obtain EZSource connection: getCurrent()
 * 
 * Clean up: 
 * call method: release(com.ez.ezsource.connection.EZSourceConnection)
 * call method: uninitialize()
 *
 */ 
public class EZSourceConnectionManager
{
   public final static String COPYRIGHT = "\n\n" +
      "Licensed Materials - Property of IBM\n" + "5737-B16\n" + "\u00c2\u00a9 Copyright IBM Corp. 2003, 2016.\n"
      + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
      + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
   
   static Logger L = LoggerFactory.getLogger(EZSourceConnectionManager.class);
   
   
   /**
    * Created leads to Initialized and then FactoryInitialized. FactoryInitialized falls back to
    * Initialized when a release closes the factory. uninitialize ends in Created or Shutdown, or
    * in WaitFactoryClose while connections remain, and initialize rejects every state except
    * Created.
    */
   private static enum State {Created, Initialized, FactoryInitialized, WaitFactoryClose, Shutdown};
   
   private static State STATE = State.Created;
   
   private static EZSourceConnectionFactory FACTORY = null;                // active connection factory, or null
   
   private static Properties FACTORY_PROP;                                 // Connection factory properties 
   private static EZSourceNotificationListener LISTENER;                   // Connection factory listener
                                                                           // to be added to the factory when created
   
   private static boolean ALLOW_REINIT;
   
   /**
    * Every read and write of the static state in this class happens while holding this lock.
    */
   private static final Object FACTORY_GUARD = new Object();
   
   private EZSourceConnectionManager()
   {
   }
   
   public static void initialize(final Properties connectionFactoryProperties)
   {
      initialize(connectionFactoryProperties, null);
   }
   
   public static void initialize(final Properties connectionFactoryProperties, EZSourceNotificationListener listener)
   {
      if (connectionFactoryProperties == null) throw new IllegalArgumentException("connectionFactoryProperties");
      synchronized(FACTORY_GUARD)
      {
         // A second initialize, or one after uninitialize(false), fails here because only Created
         // is accepted.
         if (STATE != State.Created) throw new IllegalStateException(String.format("%s, expected %s.", STATE, 
               State.Created));
         
         FACTORY_PROP = connectionFactoryProperties;
         LISTENER = listener;
         ALLOW_REINIT = false;
         // State is set before initFactory runs, so a failing provider leaves Initialized, and the
         // next getCurrent retries building the factory.
         STATE = State.Initialized;
         L.debug(String.format("initialize(): %s", STATE));
         
         initFactory();
         STATE = State.FactoryInitialized;
         L.debug(String.format("initialize(): %s", STATE));
         //State: FactoryInitialized
      }
   }
   
   public static void uninitialize()
   {
      uninitialize(true);
   }
   
   public static void uninitialize(boolean allowReinit)
   {
      synchronized(FACTORY_GUARD)
      {
         if (STATE == State.Shutdown) 
         {
            L.debug(String.format("initialize(): %s, nothing to do.", STATE));
            //do nothing
         }
         else if (STATE != State.Initialized
               && STATE != State.FactoryInitialized 
               && STATE != State.WaitFactoryClose)
         {
            throw new IllegalStateException(String.format("%s, expected %s, %s or %s", STATE, State.Initialized,
                  State.FactoryInitialized, State.WaitFactoryClose));
         }
         else
         {
            // Stored before the state checks, so a repeated call while in WaitFactoryClose still
            // replaces the flag that release will later use.
            ALLOW_REINIT = allowReinit;
            
            if (STATE == State.Initialized)
            {
               STATE = allowReinit ? State.Created : State.Shutdown;
               L.debug(String.format("uninitialize(%s): State: %s", ALLOW_REINIT, STATE));
            }
            else if (STATE == State.FactoryInitialized)
            {
               // A failure inside the factory's uninitialize is only logged, so the state still
               // advances according to isClosed.
               try
               {
                  FACTORY.uninitialize();
               }
               catch(Exception ex)
               {
                  L.error("Can't clean up the factory.", ex);
               }
               if (FACTORY.isClosed())
               {
                  FACTORY = null;
                  STATE = allowReinit ? State.Created : State.Shutdown;
                  L.debug(String.format("uninitialize(%s): State: %s", ALLOW_REINIT, STATE));
               }
               else //Connections opened
               {
                  // The factory still holds open connections, and release finishes the shutdown
                  // when the last one closes it.
                  STATE = State.WaitFactoryClose;
                  L.debug(String.format("uninitialize(%s): State: %s", ALLOW_REINIT, STATE));
               }
            }
            else if (STATE == State.WaitFactoryClose)
            {
               L.debug(String.format("uninitialize(%s): already %s, do nothing.", ALLOW_REINIT, STATE));
            }
         }
      }//sync
   }
   
   public static EZSourceConnection getCurrent()
   {
      synchronized(FACTORY_GUARD)
      {
         if (STATE != State.Initialized && STATE != State.FactoryInitialized)
         {
            throw new IllegalStateException(String.format("%s, expected %s or %s.", STATE, 
                  State.Initialized, State.FactoryInitialized));
         }
         
         // Reached after a release closed the factory, so a new one is built from the same
         // properties and listener.
         if (STATE == State.Initialized)
         {
            initFactory();
            STATE = State.FactoryInitialized;
            L.debug(String.format("getCurrent(): %s", STATE));
         }
          
         return FACTORY.getCurrent();
      }
   }
   
   public static void release(EZSourceConnection connection)
   {
      synchronized(FACTORY_GUARD)
      {
         if (STATE != State.FactoryInitialized 
               && STATE != State.WaitFactoryClose)
         {
            throw new IllegalStateException(String.format("%s, expected %s or %s.", STATE, 
                  State.FactoryInitialized, State.WaitFactoryClose));
         }
         
         FACTORY.release(connection);
         
         // For example, in FactoryInitialized the last release closes the factory, the state drops
         // to Initialized, and the next getCurrent builds a fresh factory. In WaitFactoryClose the
         // same release moves to Created or Shutdown according to ALLOW_REINIT.
         if (FACTORY.isClosed())
         {
            FACTORY = null;
            if (STATE == State.WaitFactoryClose)
            {
               STATE = ALLOW_REINIT ? State.Created : State.Shutdown;
            }
            else if (STATE == State.FactoryInitialized) //released all, can recreate factory
            {
               STATE = State.Initialized;
            }
            L.debug(String.format("release(): %s", STATE));
         }
         else
         {
            L.debug(String.format("release(): factory still alive, state unchanged: %s", STATE));
         }
      }//sync
   }
   
   /**
    * Returns null when no factory is live, and the caller uses the reference after the lock is
    * released.
    */
   public static EZSourceConnectionFactory getFactory()
   {
      synchronized(FACTORY_GUARD)
      {
         return FACTORY;
      }
   }
   
   private static void initFactory()
   {
      EZSourceFactoryProvider factoryProvider;
      
      // The provider class comes from the factoryProviderClass property, falling back to the
      // remote provider. It is loaded reflectively and needs an accessible no-argument
      // constructor, and any reflection failure is wrapped in a RuntimeException.
      String providerClass = FACTORY_PROP.getProperty("factoryProviderClass");
      if (providerClass == null)
      {
         providerClass = "com.ez.ezsource.connection.remote.EZSourceRemoteFactoryProvider";
      }
      try
      {
         factoryProvider = (EZSourceFactoryProvider)Class.forName(providerClass).newInstance();
      }
      catch(Exception e)
      {
         throw new RuntimeException("Can't instantiate connection factory provider", e);
      }
      
      EZSourceConnectionFactory factory = factoryProvider.createFactory(FACTORY_PROP);
      factory.initialize();
      
      // The listener is attached only after the factory's initialize has returned.
      if (LISTENER != null)
      {
         factory.addListener(LISTENER);
      }
      
      // Assigned last, so an exception from createFactory or initialize leaves FACTORY unchanged.
      FACTORY = factory;
   }
}
