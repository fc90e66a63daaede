/*
 * Reads and writes one target variable's bytes through TargetService, converting to and from
 * DataType with the optional EncoderDecoder. Without a converter, read and write cast directly, so
 * DataType has to be byte[]. Failed device responses are thrown as DeviceResponseError, and
 * getMonitor builds one VariableMonitor from this object on demand and reuses it.
 */
package com.gartaria.android.device.device.impl.targetvariable;

import com.gartaria.android.core.converter.EncoderDecoder;
import com.gartaria.android.device.device.api.GetBodyConverter;
import com.gartaria.android.device.device.api.monitor.MonitorEngine;
import com.gartaria.android.device.device.api.service.definition.TargetService;
import com.gartaria.android.device.device.api.targetvariable.VariableInteraction;
import com.gartaria.android.device.device.impl.config.GenericVariable;
import com.gartaria.android.device.device.impl.model.MemoryWriteInfo;
import com.gartaria.android.device.device.impl.monitor.VariableMonitor;
import com.gartaria.android.device.device.impl.response.DeviceResponseError;
import com.gartaria.android.device.device.impl.response.TapResponse;

import kotlin.Unit;

public class GenericVariableInteraction<DataType> implements VariableInteraction<DataType>, GetBodyConverter<DataType> {

  private MonitorEngine<DataType> monitor;
  private GenericVariable config;
  private TargetService service;
  private final EncoderDecoder<DataType, byte[]> converter;

  public GenericVariableInteraction(
          TargetService service,
          GenericVariable config,
          EncoderDecoder<DataType, byte[]> encoderDecoder) {
    this.service = service;
    this.config = config;
    this.converter = encoderDecoder;
  }

  @Override
  public DataType read() throws Exception {
    TapResponse<byte[]> response = this.service.readAddress(this.config).execute();
    // A non-successful device response is thrown as DeviceResponseError, as in write.
    if (!response.isSuccessful()) {
      throw DeviceResponseError.create(response);
    }
    byte[] data = response.body();
    // Without a converter the raw bytes are returned as DataType unchecked, so a wrong type shows
    // up only where the caller uses the value.
    if (converter != null) {
      return converter.decode(data);
    } else {
      return (DataType)data;
    }
  }

  @Override
  public void write(DataType value) throws Exception {
    byte[] data;
    if (converter != null) {
      data = converter.encode(value);
    } else {
      data = (byte[])value;
    }
    // The variable's config and the encoded bytes travel together in MemoryWriteInfo; a normal
    // return means the response was successful.
    TapResponse<Unit> response = this.service.writeAddress(new MemoryWriteInfo(this.config, data)).execute();
    if (!response.isSuccessful()) {
      throw DeviceResponseError.create(response);
    }
  }

  @Override
  public MonitorEngine<DataType> getMonitor() {
    // Created on the first call and cached, so every caller shares one monitor for this variable.
    if (this.monitor == null) {
      this.monitor = VariableMonitor.create(this);
    }
    return monitor;
  }

  @Override
  public EncoderDecoder<DataType, byte[]> getBodyConverter() {
    return converter;
  }
}
