/*
 * Parses one map link from a colon-separated string into its source position, name and target
 * position. Any parse failure logs the string and ends the process.
 */
package org.soltetec.wintersunrpg.layers;

import java.util.StringTokenizer;

import org.soltetec.wintersunrpg.DebugLog;

public class MapLink {
/*
   Format: sourceX,sourceY:name:targetX,targetY
 */
    public int targetX = 0;
    public int targetY = 0;
    public String name;
    public int sourceX = 0;
    public int sourceY = 0;


    /**
     * Parse a link from its string form. The program exits on a malformed string.
     *
     * @param ls string format
     */
    public MapLink(String ls) {
        // For example, "3,4:town:10,12" gives a source of (3,4), the name "town" and a target of
        // (10,12). The target is parsed before the source.
        try {
            StringTokenizer tok = new StringTokenizer(ls, ":", false);
            String sxy = tok.nextToken();
            this.name = tok.nextToken();
            String dxy = tok.nextToken();
            // Each coordinate pair is split at its first comma.
            targetX = Integer.parseInt(dxy.substring(0, dxy.indexOf(",")));
            targetY = Integer.parseInt(dxy.substring(dxy.indexOf(",") + 1, dxy.length()));
            sourceX = Integer.parseInt(sxy.substring(0, sxy.indexOf(",")));
            sourceY = Integer.parseInt(sxy.substring(sxy.indexOf(",") + 1, sxy.length()));

        } catch (Throwable ex) {
            DebugLog.logInfo("Fault in:" + ls);
            DebugLog.logError(ex);
            System.exit(1);
        }
    }


}
