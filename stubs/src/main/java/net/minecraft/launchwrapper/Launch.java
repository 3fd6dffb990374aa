// Stand-in for the launchwrapper main that the OptiFine jar stand-in bundles (launchwrapper-of-<v>.jar):
// names itself, then hands over to the game client stand-in.
package net.minecraft.launchwrapper;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("via " + Launch.class.getName());
        // Unlike launchwrapper, this runs no tweakers and passes args through unparsed.
        stubs.GameClient.main(args);
    }
}
