package com.google.android.gms.cast;

/**
     * A checker that will decide whether to stop the service (if it was not started after a delay)
     */
    final class zzv implements Runnable {

        private final CastRemoteDisplayLocalService service;

        zzv(CastRemoteDisplayLocalService service) {
            this.service = service;
        }

        /**
         * Runs after the delay; if zzcd is still false, nothing started the service in the
         * meantime, so it stops itself.
         */
        @Override
        public void run() {
            CastRemoteDisplayLocalService.access$2900(service, "onCreate after delay. The local service been started: " + service.zzcd);
            if (!service.zzcd) {
                // If the service was not started in between, called stop as it is not needed
                CastRemoteDisplayLocalService.access$3200(service, "The local service has not been been started, stopping it");
                service.stopSelf();
            }
        }
    }
