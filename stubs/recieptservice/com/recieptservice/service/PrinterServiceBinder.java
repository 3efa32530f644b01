/*
 * Stand-in for the built-in printer service, another app on the device
 * (recieptservice.com.recieptservice/.service.PrinterService): its Binder answers the first call
 * transaction, the interface token and then the receipt's bytes, and keeps each receipt it was sent.
 */
package recieptservice.com.recieptservice.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterServiceBinder extends Binder {
  public static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

  public final List<byte[]> received = new CopyOnWriteArrayList<>();

  public PrinterServiceBinder() {
    attachInterface(null, DESCRIPTOR);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
    data.enforceInterface(DESCRIPTOR);
    received.add(data.createByteArray());
    reply.writeNoException();
    return true;
  }
}
