// Stand-in for the Fabric loader's client main (in the fabric-loader jar the Fabric stand-in serves):
// names itself, then hands over to the game client stand-in, which prints the mods it sees.
package net.fabricmc.loader.impl.launch.knot;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("via " + KnotClient.class.getName());
        // Unlike Fabric's Knot, this loads and transforms no classes.
        stubs.GameClient.main(args);
    }
}
