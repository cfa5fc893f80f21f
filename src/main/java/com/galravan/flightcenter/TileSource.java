/*
 * Lists the map tile sources and builds an osmdroid tile provider for each one. MAPNIK is fixed at
 * construction: three OpenStreetMap servers, zoom 0 to 19, 256-pixel PNG tiles. BING_HYBRID starts
 * null and is created on first use, after its key is retrieved through the context. Each
 * getTileProvider call returns a new provider whose downloader uses the app's TileDownloader.
 */
package com.galravan.flightcenter;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import com.galravan.flightcenter.maps.TileDownloader;

import org.osmdroid.tileprovider.modules.MapTileDownloader;

import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public enum TileSource {

  MAPNIK(new XYTileSource("Mapnik", 0, 19, 256, ".png",
    new String[] { "http://a.tile.openstreetmap.org/",
      "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/" },
    "\u00A9 OpenStreetMap contributors",
    new TileSourcePolicy(2, 15))),

  /**
   * Built lazily in getTileProvider as an aerial-with-labels BingMapTileSource.
   */
  BING_HYBRID(null);

  private org.osmdroid.tileprovider.tilesource.ITileSource tileSource;

  private TileSource(org.osmdroid.tileprovider.tilesource.ITileSource source) {
    tileSource = source;
  }

  public org.osmdroid.tileprovider.MapTileProviderBasic getTileProvider(Context context) {
    // Locking on the enum constant means a source is created only once, even when several threads
    // ask at the same time.
    synchronized (this) {
      if (tileSource == null) {
        switch (this) {
          case BING_HYBRID:
            BingMapTileSource.retrieveBingKey(context);
            BingMapTileSource bing = new BingMapTileSource(null);
            bing.setStyle("AerialWithLabels");
            tileSource = bing;
            break;
          default:
            break;
        }
      }
      // A new provider on each call, all sharing the constant's single cached tile source.
      return new org.osmdroid.tileprovider.MapTileProviderBasic(context, tileSource) {
        @Override
        protected MapTileDownloader createDownloaderProvider(
          org.osmdroid.tileprovider.modules.INetworkAvailablityCheck networkAvailabilityCheck,
          org.osmdroid.tileprovider.tilesource.ITileSource tileSource2) {
          MapTileDownloader tileDownloader = super.createDownloaderProvider(networkAvailabilityCheck, tileSource2);
          tileDownloader.setTileDownloader(new TileDownloader());
          return tileDownloader;
        }
      };
    }
  }
}
