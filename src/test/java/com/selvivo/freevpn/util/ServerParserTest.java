/*
 * Feeds ServerParser.fetchServers an in-memory OkHttp response that mixes good rows with bad ones.
 * It checks that only the "ok" and "bare" rows survive, with port and protocol read from their
 * configs.
 */
package com.selvivo.freevpn.util;

import static org.junit.Assert.assertEquals;

import com.selvivo.freevpn.model.Server;
import java.util.Base64;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerParserTest {
    @Test
    public void skipsNoteShortAndBadLinesAndTakesPortAndProtocolFromConfig() {
        String config = Base64.getEncoder().encodeToString("proto udp\r\nremote 10.0.0.1 1194\r\n".getBytes());
        String row = ",10.0.0.1,1,2,3,X,XX,4,5,6,7,l,o,m,";
        // Dropped lines: those starting with '*' or '#', "short,line", "num", whose score is "x",
        // and "b64", whose config "A" is not valid Base64.
        String body = "*vpn_servers\n#a" + row + config + "\n*b" + row + config + "\nshort,line\nnum,10.0.0.1,x"
                + row.substring(11) + config + "\nb64" + row + "A\nok" + row + config
                + "\nbare" + row + Base64.getEncoder().encodeToString("remote 10.0.0.2\n".getBytes()) + "\n*\n";
        Response response = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("text/plain"), body)).build();
        List<Server> servers = ServerParser.fetchServers(response);
        assertEquals(2, servers.size());
        assertEquals("ok 1194 udp", servers.get(0).hostName + " " + servers.get(0).port + " " + servers.get(0).protocol);
        // The bare config has no proto line and no port after the address, giving port 0 and an
        // empty protocol.
        assertEquals("bare 0 ", servers.get(1).hostName + " " + servers.get(1).port + " " + servers.get(1).protocol);
    }
}
