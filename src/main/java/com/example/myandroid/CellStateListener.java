/*
 * Receives telephony callbacks, writes the results into the shared CellTracker fields, then asks
 * the tracker to redraw its lines, overlay and map and to log a row. Cell location changes decode
 * GSM or CDMA identifiers and compare them with the last-seen values to work out a sector step.
 * They then request a base station location, and only after that roll the last-seen fields
 * forward. Signal changes copy every signal metric, derive the LTE flag from the network type
 * stored by the data connection callback and, on LTE with polling on, reschedule the tracker's
 * poll task. Cell info lists go to processCellInfos, and data activity is only logged.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

final class CellStateListener extends PhoneStateListener {

    /**
     * The tracker whose fields every callback reads and overwrites; the listener keeps no state of
     * its own, so all last-seen values live in the tracker.
     */
    final CellTracker tracker;

    CellStateListener(CellTracker cellTracker) {
        super();
        tracker = cellTracker;
    }

    @Override
    public final void onCellLocationChanged(final CellLocation cellLocation) {

        super.onCellLocationChanged(cellLocation);

        // The map coordinates are zeroed at the top of every call, including null and repeated
        // locations, before any other check runs.
        tracker.mmapLongitude = tracker.mmapLatitude = 0;

        if (cellLocation == null) {
            Log.e("onCellLocationChanged", "Null cellLocation?");
            if (CellTracker.debugFileEnabled) {
                // A null location only logs; cellLocation is not replaced, so the next non-null
                // location is still compared against the last non-null one.
                tracker.writeCellString("// onCellLocationChanged Null cellLocations\n");
            }
        } else {
            if (CellTracker.DEBUG) {
                Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation + "\n");
            }

            // A location equal to the stored one stops all further work, so a repeat leaves the
            // last-seen fields, sector step, display and log untouched.
            if (cellLocation.equals(tracker.cellLocation)) {
                Log.w("onCellLocationChanged", "Ignoring repeated cell location");
            } else {

                // The new location is stored before decoding, so the next call compares against it
                // even if this one ends in the unrecognised-type branch.
                tracker.cellLocation = cellLocation;
                // lastCellTime and rowTimeMillis share one timestamp taken only for a new
                // location; the signal and data callbacks restamp rowTimeMillis on their own.
                tracker.lastCellTime = tracker.rowTimeMillis = System.currentTimeMillis();

                // clear the base station coordinates on cell movement
                tracker.bsLatRaw = tracker.bsLonRaw = Integer.MAX_VALUE;

                // clear the basic fields
                tracker.resetCellState();

                // baseCoordsFixed is computed after resetCellState and before either branch fills
                // in new identifiers.
                tracker.baseCoordsFixed = tracker.isBaseCoordsFixed();

                if (cellLocation instanceof GsmCellLocation) {
                    final GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                    String desc = gsmLocation.toString();
                    if (CellTracker.DEBUG) {
                        Log.v("onCellLocationChanged", "GsmCellLocation: " + desc);
                    }
                    if (CellTracker.debugFileEnabled) {
                        tracker.writeCellString("// (GSM) onCellLocationChanged " + gsmLocation + "\n");
                    }
                    // Integer.MAX_VALUE means not known
                    tracker.gsmCid = gsmLocation.getCid();
                    // An unknown CID (Integer.MAX_VALUE) is stored as -1, and that -1 flows into
                    // the split and the comparisons below.
                    if (tracker.gsmCid == Integer.MAX_VALUE) {
                        tracker.gsmCid = -1;
                    }
                    // The CID is split into 16-bit halves: 0x12345 gives low 0x2345 and high 0x1,
                    // while the unknown value -1 gives 0xFFFF for both halves, since >>> shifts in
                    // zeros.
                    tracker.gsmCidLow = tracker.gsmCid & 0xFFFF;

                    tracker.gsmCidHigh = tracker.gsmCid >>> 16;
                    // The LAC gets the same unknown-to--1 mapping; -1 then compares like any other
                    // LAC against lastGsmLac.
                    tracker.gsmLac = gsmLocation.getLac();
                    if (tracker.gsmLac == Integer.MAX_VALUE) {
                        tracker.gsmLac = -1;
                    }
                    // PSC only exists in gsmLocation
                    tracker.gsmPsc = gsmLocation.getPsc();
                    // clear the CDMA fields on a GSM phone
                    tracker.cdmaSid = tracker.cdmaNid = tracker.cdmaBid = 0;
                    // compute which sector we are in
                    tracker.sectorDigit = tracker.guessSectorDigitGsm(tracker.gsmCid);
                    // lastGsmLac and lastGsmCid still hold the previous LAC and CID here. They are
                    // overwritten only after these checks, so moving those updates earlier would
                    // hide every change.
                    if ((tracker.gsmLac == tracker.lastGsmLac) && (tracker.sectorDigit > 0)) {

                        // same area, see if the cell changed
                        if (tracker.gsmCid != tracker.lastGsmCid) {

                            // see if we are on a new sector on the same site
                            if ((((tracker.gsmCid ^ tracker.lastGsmCid) & ~tracker.sectorMask) == 0)) {
                                // Reached when the CID changed but differs from the previous one
                                // only in sectorMask bits. With mask 0xF, CIDs 0x1232 and 0x1231
                                // XOR to 0x3, which ~mask clears, so the same site is assumed and
                                // the step is the digit difference, for example 2 - 1 = 1.
                                tracker.sectorStep = tracker.sectorDigit - tracker.lastSectorDigit;
                                // Steps of -1, 0 and 1 are kept as computed; a step of -2 or below
                                // goes to decreaseSectorStep, and 2 or above goes to
                                // increaseSectorStep.
                                if (tracker.sectorStep < -1) {
                                    tracker.decreaseSectorStep();
                                } else if (tracker.sectorStep > 1) {
                                    tracker.increaseSectorStep();
                                }
                            } else {
                                // cell site changed, prevent sector step logging
                                tracker.sectorStep = 0;
                            }

                        }
                    } else {
                        // prevent sector step logging
                        tracker.sectorStep = 0;
                    }

                    // The lookup prefers the LTE MCC and MNC when both are non-negative and
                    // otherwise falls back to the SIM values. It sends the new LAC and CID,
                    // including -1 for unknown ones; the GSM path passes true, while the CDMA path
                    // below passes false.
                    if (tracker.lteMcc >= 0 && tracker.lteMnc >= 0) {
                        tracker.mmapRequestLocation(tracker.lteMcc, tracker.lteMnc, tracker.gsmLac, tracker.gsmCid, true);
                    } else {
                        tracker.mmapRequestLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
                    }

                    // updateNetworkInfo runs when the network MNC or the LAC changes.
                    if ((tracker.netMnc != tracker.lastNetMnc) || (tracker.gsmLac != tracker.lastGsmLac)) {
                        tracker.updateNetworkInfo();
                        // The last-seen MNC and LAC are overwritten only after updateNetworkInfo
                        // returns, so that method still finds the previous values in the tracker.
                        tracker.lastNetMnc = tracker.netMnc;
                        tracker.lastGsmLac = tracker.gsmLac;
                    }

                    if (tracker.gsmCid != tracker.lastGsmCid) {
                        tracker.lastGsmCid = tracker.gsmCid;
                    }

                    if (tracker.sectorDigit != tracker.lastSectorDigit) {
                        tracker.lastSectorDigit = tracker.sectorDigit;
                    }
                    // lastPhoneType records which branch ran; it is passed to updateCellLine at
                    // the end of this method and to the line updates in onSignalStrengthsChanged.
                    tracker.lastPhoneType = TelephonyManager.PHONE_TYPE_GSM;

                } else if (cellLocation instanceof CdmaCellLocation) {

                    final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                    final String desc = cdmaCellLocation.toString();

                    if (CellTracker.DEBUG) {
                        Log.v("onCellLocationChanged", "CdmaCellLocation: " + desc);
                    }

                    if (CellTracker.debugFileEnabled) {
                        tracker.writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
                    }

                    // The CDMA identifiers and the raw base station coordinates replace the
                    // Integer.MAX_VALUE placeholders set on movement; convertBaseStation is called
                    // only after both coordinates are read.
                    tracker.cdmaBid = cdmaCellLocation.getBaseStationId();
                    tracker.cdmaNid = cdmaCellLocation.getNetworkId();
                    tracker.cdmaSid = cdmaCellLocation.getSystemId();

                    tracker.bsLatRaw = cdmaCellLocation.getBaseStationLatitude();
                    tracker.bsLonRaw = cdmaCellLocation.getBaseStationLongitude();

                    // LTE TAC and CI through reflection, only before API 21
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Each reflected Method held by the tracker is invoked only if non-null,
                        // so a missing handle leaves the previous lteTac or lteCi in place. Any
                        // exception from invoke or from the Integer cast is logged, and the branch
                        // continues.
                        try {
                            if (tracker.cdmaLteTacMethod != null) {
                                tracker.lteTac = (Integer) tracker.cdmaLteTacMethod.invoke(cdmaCellLocation);
                            }
                            if (tracker.cdmaLteCellIdMethod != null) {
                                tracker.lteCi = (Integer) tracker.cdmaLteCellIdMethod.invoke(cdmaCellLocation);
                            }
                            if (tracker.cdmaLteTacMethod != null && tracker.cdmaLteCellIdMethod != null) {
                                if (CellTracker.DEBUG) {
                                    Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.lteCi);
                                }
                            }
                        } catch (final Exception ex) {
                            Log.e("onCellLocationChanged", "Exception " + ex);
                        }
                    }

                    // Runs after the reflection step, so it is reached whether or not TAC and CI
                    // could be read.
                    tracker.convertBaseStation();

                    // clear the GSM fields on a CDMA phone
                    tracker.gsmLac = tracker.gsmCid = tracker.gsmCidLow = tracker.gsmCidHigh = 0;
                    tracker.gsmPsc = -1;

                    // CDMA mirrors the GSM flow with the previous SID, NID and BID.
                    tracker.sectorDigit = tracker.guessSectorDigitCdma(tracker.cdmaSid, tracker.cdmaBid);

                    // The same-site test mirrors GSM: the SID and NID must match the last-seen
                    // pair, the digit must be positive, and a changed BID must differ only in
                    // sectorMask bits. An unchanged BID keeps sectorStep as it was.
                    if ((tracker.cdmaSid == tracker.lastCdmaSid) &&
                            (tracker.cdmaNid == tracker.lastCdmaNid) &&
                            (tracker.sectorDigit > 0)) {

                        // same system and network, see if the base station changed
                        if (tracker.cdmaBid != tracker.lastCdmaBid) {

                            // see if we are on a new sector on the same site
                            if (((tracker.cdmaBid ^ tracker.lastCdmaBid) & ~tracker.sectorMask) == 0) {
                                // Digits 3 then 1 give a step of -2, which goes to
                                // decreaseSectorStep; 1 then 3 gives 2 and increaseSectorStep;
                                // neighbouring digits keep their step.
                                tracker.sectorStep = tracker.sectorDigit - tracker.lastSectorDigit;
                                if (tracker.sectorStep < -1) {
                                    tracker.decreaseSectorStep();
                                } else if (tracker.sectorStep > 1) {
                                    tracker.increaseSectorStep();
                                }
                            } else {
                                // cell site changed
                                tracker.sectorStep = 0;
                            }
                        }
                    } else {
                        tracker.sectorStep = 0;
                    }

                    // The CDMA request passes netMcc with SID, NID and BID in the slots the GSM
                    // path fills with MNC, LAC and CID, and the flag is false.
                    tracker.mmapRequestLocation(tracker.netMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);

                    if (tracker.cdmaSid != tracker.lastCdmaSid || tracker.cdmaNid != tracker.lastCdmaNid) {
                        // Network info is refreshed only on a SID or NID change, and that pair is
                        // rolled forward only afterwards; the BID and digit are rolled forward
                        // whenever they differ.
                        tracker.updateNetworkInfo();
                        tracker.lastCdmaSid = tracker.cdmaSid;
                        tracker.lastCdmaNid = tracker.cdmaNid;
                    }

                    if (tracker.cdmaBid != tracker.lastCdmaBid) {
                        tracker.lastCdmaBid = tracker.cdmaBid;
                    }
                    if (tracker.sectorDigit != tracker.lastSectorDigit) {
                        tracker.lastSectorDigit = tracker.sectorDigit;
                    }
                    tracker.lastPhoneType = TelephonyManager.PHONE_TYPE_CDMA;

                } else {
                    if (cellLocation != null) {
                        Log.e("onCellLocationChanged", "not GSM or CDMA class " + cellLocation.getClass());
                        Log.e("onCellLocationChanged", "not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
                        if (CellTracker.debugFileEnabled) {
                            tracker.writeCellString("// onCellLocationChanged " + cellLocation + "\n");
                        }

                        // Any other location type clears both the GSM and CDMA fields and sets the
                        // phone type to none.
                        tracker.gsmLac = tracker.gsmCid = tracker.gsmCidLow = tracker.gsmCidHigh = 0;
                        tracker.gsmPsc = -1;

                        tracker.cdmaSid = tracker.cdmaNid = tracker.cdmaBid = 0;
                        tracker.lastPhoneType = TelephonyManager.PHONE_TYPE_NONE;
                    }
                    if (CellTracker.DEBUG) {
                        tracker.writeCellString("// ERROR: onCellLocationChanged " + cellLocation + "\n");
                    }
                    // Returns before the display, overlay, log row and centering steps, so nothing
                    // is redrawn for an unrecognised type, though the stored cellLocation still
                    // blocks an identical repeat.
                    return;
                }

                // This tail is shared by the GSM and CDMA branches. It redraws the cell line with
                // the phone type just stored, redraws the location line only when baseCoordsValid
                // is set, then updates the overlay with the new sector digit.
                tracker.updateCellLine(true, tracker.lastPhoneType);
                if (tracker.baseCoordsValid) {
                    tracker.updateLocationLine(TelephonyManager.PHONE_TYPE_CDMA);
                }
                tracker.showBaseOverlay(tracker.baseCoordsValid, tracker.sectorDigit);

                // A BASE row is written only when cell logging is enabled and the stream is open;
                // a null stream skips the row without any message.
                if (CellTracker.cellLogEnabled) {
                    if (tracker.cellStream != null) {
                        tracker.writeCellRow(CellEvent.BASE);
                    }
                }

                if (tracker.centeringEnabled) {
                    tracker.centerMap(false);
                }
            }
        }
    }

    @Override
    public final void onSignalStrengthsChanged(final SignalStrength signalStrengths) {
        super.onSignalStrengthsChanged(signalStrengths);
        if (signalStrengths == null) {
            Log.e("onSignalStrengthsChanged", "signalStrenghts null");
        } else {
            if (CellTracker.DEBUG) {
                Log.v("onSignalStrengthsChanged", signalStrengths.toString());
            }
            // A SignalStrength equal to the stored one is ignored, so duplicates change no field
            // or line and do not push back the poll below.
            if (signalStrengths.equals(tracker.signalStrength)) {
                Log.w("onSignalStrengthsChanged", "Ignoring repeated SignalStrengths");
            } else {
                tracker.signalStrength = signalStrengths;
                if (CellTracker.debugFileEnabled) {
                    tracker.writeCellString("// onSignalStrengthsChanged " + signalStrengths + "\n");
                }
                // rowTimeMillis and lastSignalTime get the same timestamp.
                tracker.rowTimeMillis = System.currentTimeMillis();
                tracker.lastSignalTime = tracker.rowTimeMillis;
                // The four checks below only log the combination of signalIsGsm with gsmPhone.
                tracker.signalIsGsm = signalStrengths.isGsm();
                if (tracker.signalIsGsm && tracker.gsmPhone) {
                    if (CellTracker.DEBUG) {
                        Log.w("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.gsmPhone + " (GSM)");
                    }
                }
                if (!tracker.signalIsGsm && !tracker.gsmPhone) {
                    if (CellTracker.DEBUG) {
                        Log.w("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.gsmPhone + " (CDMA)");
                    }
                }

                if (tracker.signalIsGsm && !tracker.gsmPhone) {
                    if (CellTracker.DEBUG) {
                        Log.w("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.gsmPhone + " (LTE)");
                    }
                }

                if (!tracker.signalIsGsm && tracker.gsmPhone) {
                    if (CellTracker.DEBUG) {
                        Log.e("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.gsmPhone + " (???)");
                    }
                }

                // Every GSM, CDMA and EVDO value is copied whatever signalIsGsm reports;
                // signalIsGsm only feeds the log lines above.
                tracker.gsmSignalAsu = signalStrengths.getGsmSignalStrength();
                tracker.gsmBer = signalStrengths.getGsmBitErrorRate();

                tracker.cdmaDbm = signalStrengths.getCdmaDbm();
                tracker.cdmaEcio = signalStrengths.getCdmaEcio();
                tracker.evdoDbm = signalStrengths.getEvdoDbm();
                tracker.evdoSnr = signalStrengths.getEvdoSnr();
                // An EVDO SNR of Integer.MAX_VALUE is stored as -1, the same unknown marker used
                // for the CID and LAC.
                if (tracker.evdoSnr == Integer.MAX_VALUE) {
                    tracker.evdoSnr = -1;
                }
                tracker.evdoEcio = signalStrengths.getEvdoEcio();
                // fill in the LTE signal values
                tracker.extractLteSignal(signalStrengths);

                boolean isLte = false;
                // The LTE flag comes from networkType, which onDataConnectionStateChanged stores,
                // not from the SignalStrength itself; the warning below prints the old flag when
                // it flips.
                if (tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    isLte = true;
                }
                if (isLte != tracker.lteNetwork) {
                    Log.w("onSignalStrengthsChanged", "bIsLte " + tracker.lteNetwork + " (NetworkType)");
                }
                tracker.lteNetwork = isLte;

                tracker.updateCellLine(false, tracker.lastPhoneType);
                tracker.updateSignalLine(tracker.lastPhoneType);
                tracker.updateEvdoLine();

                // wasLteNetwork is updated only after this check. The first non-LTE update after
                // LTE therefore redraws the location line once with the GSM type, and later
                // non-LTE updates skip it.
                if (tracker.lteNetwork) {
                    tracker.updateLocationLine(TelephonyManager.PHONE_TYPE_SIP);
                } else if (tracker.wasLteNetwork) {
                    tracker.updateLocationLine(TelephonyManager.PHONE_TYPE_GSM);
                }

                // An SSI row needs both logging enabled and an open stream.
                if (CellTracker.cellLogEnabled && tracker.cellStream != null) {
                    tracker.writeCellRow(CellEvent.SSI);
                }

                tracker.wasLteNetwork = tracker.lteNetwork;
                if (tracker.centeringEnabled) {
                    tracker.centerMap(false);
                }
                if (tracker.lteNetwork && CellTracker.periodicPollEnabled) {
                    if (CellTracker.DEBUG) {
                        Log.i("onSignalStrengthsChanged", "Posting call to getAllCellInfos (from onSignalStrengthsChanged)");
                    }

                    // poll the cell infos again in 15 seconds
                    tracker.handler.removeCallbacks(tracker.cellPollTask);
                    // Because any pending copy is removed first, each LTE signal update pushes the
                    // poll 15000 ms further out rather than queuing a second one.
                    tracker.handler.postDelayed(tracker.cellPollTask, 15000L);

                    if (CellTracker.locationOnPollEnabled) {
                        // Asks the platform for a fresh cell location, which can then arrive
                        // through onCellLocationChanged.
                        CellLocation.requestLocationUpdate();
                    }
                }
            }
        }
    }

    @Override
    public final void onCellInfoChanged(final List cellInfos) {
        // Null lists are logged and dropped; a non-null list goes to processCellInfos with false,
        // whereas CellInfoRefresher passes true.
        if (cellInfos == null) {
            Log.w("onCellInfoChanged", "Null cellInfos");
            if (CellTracker.debugFileEnabled) {
                tracker.writeCellString("// onCellInfoChanged Null cellInfos\n");
            }
        } else {
            tracker.processCellInfos(cellInfos, false);
        }
    }

    @Override
    public final void onDataActivity(final int direction) {

        // Only logs the direction together with the dataState stored by
        // onDataConnectionStateChanged; a direction outside the four cases does nothing.
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                String state = "DATA_ACTIVITY_NONE " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                state = "DATA_ACTIVITY_IN " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                state = "DATA_ACTIVITY_OUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                state = "DATA_ACTIVITY_INOUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", state);
                    }
                }
                break;
        }
    }

    @Override
    public final void onDataConnectionStateChanged(final int dataState, final int networkType) {
        // cueId stays -1 when sound is off. Otherwise, a connect or disconnect on the four listed
        // network types picks its own cue, and every other type or state uses 0. The value goes to
        // showToast with the state text.
        int cueId = -1;

        super.onDataConnectionStateChanged(dataState, networkType);
        // networkType and dataState are stored before anything else; onSignalStrengthsChanged and
        // onDataActivity read them later.
        tracker.lastDataTime = tracker.rowTimeMillis = System.currentTimeMillis();
        tracker.networkType = networkType;
        tracker.dataState = dataState;
        String state = "DATA " + CellTracker.dataStateName(dataState) + " " + tracker.networkTypeName(networkType);

        // pick a sound cue for the data connection change
        if (CellTracker.soundEnabled) {
            if (dataState == TelephonyManager.DATA_CONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        cueId = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        cueId = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        cueId = 91;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        cueId = 90;
                        break;
                    default:
                        cueId = 0;
                }
            } else if (dataState == TelephonyManager.DATA_DISCONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        cueId = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        cueId = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        cueId = 86;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        cueId = 94;
                        break;
                    default:
                        cueId = 0;
                }
            } else {
                cueId = 0;
            }
        }

        tracker.showToast(state, cueId);

        if (CellTracker.DEBUG) {
            Log.i("onDataConnectionState", state);
        }

        // Leaving LTE resets the four LTE signal fields to -1. Entering LTE sets lteNetwork, which
        // this method never clears; onSignalStrengthsChanged recomputes it from networkType.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            // clear the LTE signal params
            tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = -1;
        } else {
            tracker.lteNetwork = true;
        }

        if (CellTracker.cellLogEnabled) {
            if (tracker.cellStream != null) {
                tracker.writeCellRow(CellEvent.DATA);
            }
        }

        if (tracker.centeringEnabled) {
            tracker.centerMap(false);
        }

        // The three lines are redrawn last, after networkType and the LTE fields have been
        // updated.
        tracker.updateEvdoLine();
        tracker.updateCellIdLine();
        tracker.updateLteSignalLine();
    }
}
