package com.galravan.flightcenter.maps;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Downloads map tiles. The flightcenter.maps setting, when set, takes the place of the scheme of
 * each tile address, so that the tiles come from there.
 */
public class TileDownloader extends org.osmdroid.tileprovider.modules.TileDownloader {

    @Override
    public Drawable downloadTile(long tile, int redirects, String url, IFilesystemCache cache,
                                 OnlineTileSourceBase source) throws CantContinueException {
        String maps = System.getProperty("flightcenter.maps");
        return super.downloadTile(tile, redirects, maps == null ? url : url.replaceFirst("^https?://", maps), cache, source);
    }
}
