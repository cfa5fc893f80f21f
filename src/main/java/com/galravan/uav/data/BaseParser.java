/*
 * Holds one TelemetryLine per text line read, each built by the subclass's parseLine; index 0 is
 * treated as a header and skipped. parseLinesAndFilterLocations runs after reading. It parses
 * every line, drops those that throw IllegalArgumentException and reports to an optional listener.
 * It then invalidates locations more than 10 km from the seed point of the most populous cluster.
 */
package com.galravan.uav.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseParser {
	private static final double FILTER_RADIUS_METERS = 10000;
	public final List<TelemetryLine> lines = new ArrayList<>();

	/**
	 * Returns -1 when nothing has been read.
	 */
	public int getDataPoints() {
		// assume first line is header
		return lines.size() - 1;
	}

	public TelemetryLine getLine(int i) {
		return lines.get(i);
	}

	/**
	 * Run through entire data set and filter out any invalid location points.
	 */
	public void parseLinesAndFilterLocations(DateParser dateParser, ParserListener listener) {
		// i advances only on success, because lines.remove shifts the next line into slot i; cl
		// counts every attempt, so PROCESSING fires on attempts 0, 200, 400 and so on.
		int i = 1;
		int cl = 0;
		boolean shownLocation = false;
		while (i < lines.size()) {
			TelemetryLine line = lines.get(i);
			try {
				if (cl % 200 == 0 && listener != null) {
					listener.telemetryEvent(ParserEvent.PROCESSING, null);
				}

				boolean locationFound = line.parseColumns(dateParser);

				if (!shownLocation && locationFound) {
					if (listener != null) {
						listener.telemetryEvent(ParserEvent.FIRST_LOCATION, line);
					}
					shownLocation = true;
				}

				i++;
			}
			catch (NumberFormatException nfe) {
				if (listener != null) {
					listener.telemetryEvent(ParserEvent.PARSE_ERROR, line);
				}
				lines.remove(i);
			}
			catch (IllegalArgumentException ex) {
				if (listener != null) {
					listener.telemetryEvent(ParserEvent.PARSE_ERROR, line);
				}
				lines.remove(i);
			}
			cl++;
		}

		// filter out outlier lat/lon points that fall more than 10Km from the most
		// "popular" point.
		List<Bucket> buckets = new ArrayList<>();
		for (i = 1; i < lines.size(); i++) {
			TelemetryLine line = lines.get(i);
			if (!line.isValidLocation()) {
				continue;
			}

			double lat = line.getLatitude();
			double lng = line.getLongitude();
			boolean set = false;
			// Greedy first match: a point joins the first bucket whose seed lies within the
			// radius, and seeds never move, so points at 0, 8 and 16 km along a line form two
			// buckets.
			for (Bucket bucket : buckets) {
				double dist = MapUtils.getDistance(bucket.lat, bucket.lng, lat, lng);
				if (dist < FILTER_RADIUS_METERS) {
					bucket.inc();
					set = true;
					break;
				}
			}

			if (!set) {
				// didn't find a close match, so create a new bucket
				buckets.add(new Bucket(lat, lng));
			}
		}

		// now find the most "popular" bucket
		if (buckets.size() <= 1) {
			return;
		}

		Collections.sort(buckets, new Comparator<Bucket>() {

			@Override
			public int compare(Bucket a, Bucket b) {
				// Ascending by count, so the busiest bucket ends up last; the sort is stable, so
				// on a tie the later-created bucket wins.
				return a.count - b.count;
			}
		});
		Bucket largest = buckets.get(buckets.size() - 1);
		// now mark any locations outside the radius as invalid.
		for (i = 1; i < lines.size(); i++) {
			TelemetryLine line = lines.get(i);
			if (!line.isValidLocation()) {
				continue;
			}

			double lat = line.getLatitude();
			double lng = line.getLongitude();

			double dist = MapUtils.getDistance(largest.lat, largest.lng, lat, lng);
			// Strictly greater, so a point exactly 10 km away stays valid.
			if (dist > FILTER_RADIUS_METERS) {
				// mark as invalid
				line.setValidLocation(false);
			}
		}
	}

	private class Bucket {
		double lat;
		double lng;
		int count;

		Bucket(double lt, double lg) {
			lat = lt;
			lng = lg;
			count = 1;
		}

		void inc() {
			count++;
		}
	}

	public void readFile(File file) {
		try {
			readFile(new FileReader(file));
		}
		catch (Throwable tt) {
			throw sneakyThrow(tt);
		}
	}

	public void removeLine(int l) {
		lines.remove(l);
	}

	public void readFile(Reader reader) {
		try {
			BufferedReader br = new BufferedReader(reader);
			try {
				String line;
				while ((line = br.readLine()) != null) {
					lines.add(parseLine(line));
				}
			}
			finally {
				try {
					reader.close();
				}
				catch (IOException ex) {
					// ignore
				}
				try {
					br.close();
				}
				catch (IOException ex) {
					// ignore
				}
			}
		}
		catch (Throwable tt) {
			throw sneakyThrow(tt);
		}
	}

	public abstract TelemetryLine parseLine(String line);

	/**
	 * Rethrow any throwable unchanged without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
