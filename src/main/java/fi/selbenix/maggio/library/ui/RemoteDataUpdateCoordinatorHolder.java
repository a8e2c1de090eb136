package fi.selbenix.maggio.library.ui;

/**
 * The one coordinator of remote data updates; reachable as a static field or getter and through
 * INSTANCE.
 */
public final class RemoteDataUpdateCoordinatorHolder {
    public static final RemoteDataUpdateCoordinatorHolder INSTANCE = new RemoteDataUpdateCoordinatorHolder();

    /**
     * Created when the class initialises, so the field, the getter and INSTANCE share this one
     * coordinator.
     */
    public static final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator = new RemoteDataUpdateCoordinator();

    private RemoteDataUpdateCoordinatorHolder() {
    }

    public static RemoteDataUpdateCoordinator getRemoteDataUpdateCoordinator() {
        return remoteDataUpdateCoordinator;
    }
}
