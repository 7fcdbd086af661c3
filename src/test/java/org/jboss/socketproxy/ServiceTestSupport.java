package org.jboss.socketproxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jboss.socketproxy.RelayTestSupport.EchoServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A new service of the class under test, with an echo server as its destination. The services of
 * both copies are called by name, as they share no interface with all the methods.
 */
public abstract class ServiceTestSupport
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   protected final Class<?> serviceClass;

   protected Object service;

   protected int destPort;

   protected int port;

   private EchoServer echoServer;

   protected ServiceTestSupport(Class<?> serviceClass)
   {
      this.serviceClass = serviceClass;
   }

   @Before
   public void startEchoServer() throws Exception
   {
      service = serviceClass.newInstance();
      destPort = RelayTestSupport.freePort();
      echoServer = new EchoServer(destPort);
      port = RelayTestSupport.freePort();
   }

   @After
   public void stopEchoServer() throws Exception
   {
      echoServer.close();
   }

   protected static Object call(Object target, String name, Object... args) throws Exception
   {
      for (Method method : target.getClass().getMethods())
      {
         if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
         {
            try
            {
               return method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
               throw (Exception) e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }
}
