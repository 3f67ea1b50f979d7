/*
 * Receives platform location updates and wraps each fix in an AMapLocation, converting coordinates
 * through bl.a when d.a accepts them. It sends the result both to the handler in m.d as message
 * 100 and to the listener reached through m.e.c.a. Along the way it updates shared state in m.e:
 * b(true) and a timestamp on each update, b(false) when "gps" is disabled or the provider status
 * is 0 or 1, and flag d after each delivery.
 */
package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.amap.api.location.core.d;
import com.aps.bl;

class o
  implements LocationListener
{
  final m a;

  o(m service)
  {
    this.a = service;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    try
    {
      this.a.e.b(true);
      // elapsedRealtime counts from boot, so a wall-clock change does not affect this stored time.
      this.a.e.e_3 = SystemClock.elapsedRealtime();
      AMapLocation amapLocation = null;
      try
      {
        if (location != null)
        {
          // Only coordinates inside the checked area are converted; others are passed on as reported
          if (d.a(location.getLatitude(), location.getLongitude()))
          {
            // bl.a takes longitude first and returns {longitude, latitude}, which is why index 1
            // becomes the latitude.
            double[] coordinates = bl.a(location.getLongitude(), location.getLatitude());
            amapLocation = new AMapLocation(location);
            amapLocation.setLatitude(coordinates[1]);
            amapLocation.setLongitude(coordinates[0]);
          }
          else
          {
            amapLocation = new AMapLocation(location);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // The result is always delivered, also when it is null or the conversion failed
        Message message = new Message();
        message.obj = amapLocation;
        message.what = 100;
        // Without a handler the message is dropped, but the listener below is still called.
        if (this.a.d != null) {
          this.a.d.sendMessage(message);
        }
        this.a.e.d = true;
        if ((this.a.e.c != null) && (this.a.e.c.a != null)) {
          this.a.e.c.a.a(this.a.f, amapLocation);
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  @Override
  public void onProviderDisabled(String provider)
  {
    if ("gps".equals(provider)) {
      this.a.e.b(false);
    }
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
    // In android.location.LocationProvider, 0 is OUT_OF_SERVICE and 1 is TEMPORARILY_UNAVAILABLE.
    if ((status == 0) || (status == 1)) {
      this.a.e.b(false);
    }
  }
}
