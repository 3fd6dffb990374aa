// Stand-in for the Forge/NeoForge client main (in the bootstraplauncher library the Forge and NeoForge maven
// stand-ins serve): names itself, then hands over to the game client stand-in.
package cpw.mods.bootstraplauncher;

public final class BootstrapLauncher {
    private BootstrapLauncher() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("via " + BootstrapLauncher.class.getName());
        // Unlike the real launcher, this builds no module layer first.
        stubs.GameClient.main(args);
    }
}
