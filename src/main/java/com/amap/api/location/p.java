/*
 * Forwards each GPS status event to m.access$8600, together with a fresh status fetched through
 * m.a.
 */
package com.amap.api.location;

import android.location.GpsStatus;

class p
  implements GpsStatus.Listener
{
  final m a;

  p(m service)
  {
    this.a = service;
  }

  @Override
  public void onGpsStatusChanged(int event)
  {
    GpsStatus gpsStatus = this.a.a.getGpsStatus(null);
    m.access$8600(this.a, event, gpsStatus);
  }
}
