/*
 * Polls a Callable at a fixed period on the io scheduler, publishing changed values to a values
 * subject and pull errors to a separate events subject. start builds the task, subjects, interval
 * and subscription only where they are missing. pause disposes just the subscription, while stop
 * also drops the task and interval and completes and drops both subjects.
 */
package com.gartaria.android.device.device.impl.monitor;

import com.gartaria.android.device.device.api.monitor.MonitorEngine;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class GenericMonitorEngine<DataType> implements MonitorEngine<DataType> {
  private Runnable runnable;
  private BehaviorSubject<DataType> values;
  private BehaviorSubject<Object> events;
  private final Callable<DataType> puller;

  private Disposable itervalSubscription;
  private Flowable<Long> interval;
  /**
   * stop does not reset this, so after a restart a value equal to the last one emitted before stop
   * is not emitted again unless forced.
   */
  private DataType prevValue;
  private Options defaultOptions;

  public GenericMonitorEngine(Callable<DataType> puller) {
    this.puller = puller;
    this.defaultOptions = new Options(1000L, false);
  }

  public GenericMonitorEngine<DataType> setDefaultOptions(Options defaultOptions) {
    this.defaultOptions = defaultOptions;
    return this;
  }

  @Override
  public Observable<DataType> start() {
    return start(defaultOptions);
  }

  @Override
  public Observable<DataType> start(final Options options) {
    // The task keeps the options of the first start, and later starts reuse it and the existing
    // interval, so a new period or forceChange takes effect only after stop. A value is emitted
    // when forced or when it differs by equals from the last emitted one: pulls 5, 5, 7 emit 5 and
    // 7; a first pull of null emits nothing.
    if (this.runnable == null) {
      this.runnable = () -> {
        try {
          DataType value = puller.call();
          if (options.isForceChange() || (prevValue == null && value != null) || (prevValue != null && !prevValue.equals(value))) {
            notifyValueChange(value);
            prevValue = value;
          }
        } catch (Throwable e) {
          notifyPullingError(e);
        }
      };
    }

    if (this.values == null) {
      values = BehaviorSubject.create();
    }

    if (this.events == null) {
      events = BehaviorSubject.create();
    }

    if (this.interval == null) {
      long period = options.getPeriod();
      this.interval = Flowable.interval(period, TimeUnit.MILLISECONDS);
    }

    // After pause only the subscription is null, so start resumes polling with the old task and
    // period.
    if (this.itervalSubscription == null) {
      this.itervalSubscription = this.interval
              .subscribeOn(Schedulers.io())
              .subscribe(event -> {
                this.runnable.run();
              });
    }
    return this.values();
  }

  @Override
  public void stop() {
    pause();
    runnable = null;
    if(interval != null) {
      interval = null;
    }
    if (this.values != null) {
      this.values.onComplete();
      this.values = null;
    }
    if (this.events != null) {
      this.events.onComplete();
      this.events = null;
    }
  }

  @Override
  public void pause() {
    if (this.itervalSubscription != null) {
      this.itervalSubscription.dispose();
      this.itervalSubscription = null;
    }
  }

  /**
   * A BehaviorSubject replays the latest value to each new subscriber; after stop this creates a
   * fresh subject.
   */
  @Override
  public Observable<DataType> values() {
    if (this.values == null) {
      this.values = BehaviorSubject.create();
    }
    return this.values;
  }

  @Override
  public Observable<Object> events() {
    if (this.events == null) {
      this.events = BehaviorSubject.create();
    }
    return events;
  }

  private void notifyValueChange(DataType data) {
    if (this.values == null) {
      return;
    }
    this.values.onNext(data);
  }

  /**
   * Errors are sent as ordinary events, so the values stream does not terminate on a failed pull
   * and polling continues.
   */
  private void notifyPullingError(Throwable e) {
    if (this.events == null) {
      return;
    }
    this.events.onNext(e);
  }
}
