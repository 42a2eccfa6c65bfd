/*
 * A favorite saved by another phone reaches this phone through the server and the next sign-in.
 * Before signing in, the test sends two saves straight to the server's socket as that other phone.
 * It then signs in and checks the one-time notice and the Uncategorized row naming the sharer. A
 * second screen visit checks that the notice does not come back and that one favorite is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/**
 * A favorite another phone files under this phone's number is shared with it; the sign-in
 * brings it, the notice tells of it once, View lists it with who shared it.
 */
public class SharedAddressesTest {

    /** Another phone saves a favorite under a category and sends it to the server (request 413). */
    static void saveFavoriteElsewhere(String phone, String label, String category) throws Exception {
        Location place = new Location();
        place.address = "200 Castro St";
        place.city = "Mountain View";
        place.region = "CA";
        place.latitudeE5 = 3739330;
        place.longitudeE5 = -12207960;
        // The place becomes a favorite whose label, flag and tags are set before toRecord() turns
        // it into the payload.
        FavoritePlace favorite = Dispatcher.newGroupFromPlace(place, true);
        favorite.label = label;
        favorite.flags = 1;
        favorite.tags = new Vector();
        favorite.tags.addElement(CodeTable.allFavoritesName);
        favorite.tags.addElement(category);
        // The request nests as root > header (413) > favorites (holding the added record) and who
        // (the sender's number).
        TxNode added = new TxNode();
        added.addValue(110);
        added.addChild(favorite.toRecord());
        TxNode favorites = new TxNode();
        favorites.addValue(111);
        favorites.addValue(0);
        favorites.addChild(added);
        TxNode who = new TxNode();
        who.addValue(86);
        who.addMessage(phone);
        TxNode header = new TxNode();
        header.addValue(413);
        header.addChild(favorites);
        header.addChild(who);
        TxNode root = new TxNode();
        root.addChild(header);
        byte[] request = TxNode.serialize(root);
        // Framing is a length int, then the bytes; the reply is read the same way.
        try (Socket socket = new Socket("127.0.0.1", Phone.port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reading the whole reply waits for the server's answer before the test goes on to
            // sign in.
            in.readFully(new byte[in.readInt()]);
        }
    }

    @Test
    public void aSharedFavoriteComesWithTheSignInAndViewShowsWhoSharedIt() throws Exception {
        Phone.start();
        Phone.waitFor("Terms of Use");
        saveFavoriteElsewhere("6505550000", "Pizza Night", "4085551212");
        // Filed under a different number, this second favorite must not count, so the notice below
        // says one address.
        saveFavoriteElsewhere("6505550000", "Book Shop", "6505559999");
        Phone.signIn();
        Phone.waitForMessage("1 address has been shared with you.");
        Phone.select();
        Phone.waitFor("Uncategorized");
        String row = Phone.rows().split("\n")[0];
        assertTrue(row, row.startsWith("Pizza Night") && row.endsWith(" From Friend 6505550000"));

        // kept, and told of once
        Phone.command(2);
        // Waits for the screen with an empty title before opening Tools & Extras.
        Phone.waitUntil(() -> Phone.title().length() == 0);
        Phone.command(104);
        Phone.waitFor("Tools & Extras");
        // The shared-address notice must not show a second time.
        assertTrue(Phone.screen().dialog == null || !Phone.screen().dialog.visible);
        assertEquals(1, UserStore.getFavorites().size());
    }
}
