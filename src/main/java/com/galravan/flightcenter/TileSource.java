package com.galravan.flightcenter;

import android.content.Context;

import com.galravan.flightcenter.maps.BingMapTileSource;
import com.galravan.flightcenter.maps.TileDownloader;

import d1.l_2;

import org.osmdroid.tileprovider.tilesource.h_2;
import org.osmdroid.tileprovider.tilesource.i_2;

public enum TileSource {

  MAPNIK(new i_2("Mapnik", 0, 19, 256, ".png",
    new String[] { "http://a.tile.openstreetmap.org/",
      "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/" },
    "\u00A9 OpenStreetMap contributors",
    new h_2(2, 15))),

  /**
   * This source is created lazily on the first getTileProvider call, not when the enum is
   * initialised.
   */
  BING_HYBRID(null);

  private org.osmdroid.tileprovider.tilesource.d_2 tileSource;

  private TileSource(org.osmdroid.tileprovider.tilesource.d_2 source) {
    tileSource = source;
  }

  public org.osmdroid.tileprovider.i_2 getTileProvider(Context context) {
    // Locking on the constant means the lazy creation happens at most once per constant, even with
    // concurrent callers.
    synchronized (this) {
      if (tileSource == null) {
        switch (this) {
          case BING_HYBRID:
            // The key is retrieved before the Bing source is built and given its style.
            BingMapTileSource.retrieveBingKey(context);
            BingMapTileSource bing = new BingMapTileSource(null);
            bing.setStyle("AerialWithLabels");
            tileSource = bing;
            break;
          default:
            break;
        }
      }
      // Each call returns a new provider, but all of them share the one cached tileSource.
      return new org.osmdroid.tileprovider.i_2(context, tileSource) {
        @Override
        protected l_2 createDownloaderProvider(
          d1.h_2 tileWriter,
          org.osmdroid.tileprovider.tilesource.d_2 tileSource2) {
          l_2 tileDownloader = super.createDownloaderProvider(tileWriter, tileSource2);
          tileDownloader.u(new TileDownloader());
          return tileDownloader;
        }
      };
    }
  }
}
