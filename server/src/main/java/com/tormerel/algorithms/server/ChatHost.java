/*
 * Runs a chat host as an algorithm with no properties of its own. The slave's connect opens the
 * Host using the RBNB and Name property values, run starts it and cease stops it.
 */
package com.tormerel.algorithms.server;

import com.rbnb.chat.Host;
import com.rbnb.sapi.SAPIException;

import java.util.Map;
import java.util.Set;

public class ChatHost
  extends AlgorithmImpl
{

  protected void initProperties(Map props,
                                Map info) {
    mapAll(props,
           propNames,
           propDefaults);
    mapAll(info,
           propNames,
           propInfo);
  }

  /**
   * With no properties to parse, every configuration is accepted.
   */
  protected boolean validateProperties(Map props, Map info, Set usageSet)
  {
    return true;
  }

  protected AlgorithmSlave getSlave() { return slave; }

  private class ChatHostSlave
    implements AlgorithmSlave
  {

    public void connect()
                 throws SAPIException
    {

      // Both values are read each time connect runs, so edits to them take effect on the next
      // connect.
      String hostname = getPropHandle().get("RBNB").toString();
      String clientName = getPropHandle().get("Name").toString();

      host.open(hostname,
                clientName,
                "",
                100L,
                "append",
                10L);
    }

    public void cease() {
      host.stop();
    }

    public final void run() {
      host.start();
    }
  }



  private static final String[] propNames = {};

  private static final String[] propDefaults = {};

  private static final String[] propInfo = {};

  private static final String[] inputChanNames = {};

  private static final String[] inputChanDefaults = {};

  private static final String[] inputChanInfo = {};

  private static final String[] outputChanName = {"status"};

  private static final String[] outputChanDefault = {"status"};

  private static final String[] outputChanInfo = {"Status of subsystem"};


  private final ChatHostSlave slave = new ChatHostSlave();

  private final Host host = new Host();

}
