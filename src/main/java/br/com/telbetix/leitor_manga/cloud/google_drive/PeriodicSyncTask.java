package br.com.telbetix.leitor_manga.cloud.google_drive;

/**
 * While the service is the live instance, fetches the online lists again every
 * syncIntervalSeconds, unless sync is turned off or paused.
 */
public class PeriodicSyncTask implements Runnable {
    public final SyncService service;

    public PeriodicSyncTask(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(service.syncIntervalSeconds * 1000L);
                if (SyncService.instance != service) {
                    return;
                }
                if (service.syncEnabled && service.status != SyncService.SyncStatus.PAUSED) {
                    service.updateOnlineFilesImpl();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
