// Stand-in for Fabric Loader's main entrypoint type: the mod implements it, the stand-in launcher calls it.
package net.fabricmc.api;

public interface ModInitializer {

    void onInitialize();
}
