package org.soltetec.wintersunrpg;

import android.app.IGameManagerService;
import android.os.IInterface;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

/** What a device gives the activity and Robolectric doesn't: the game-mode service (GameManager reports the standard mode). */
final class Host {
    private Host() {
    }

    static void install() {
        IInterface gameService = (IInterface) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {IGameManagerService.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ShadowServiceManager.addBinderService("game", IGameManagerService.class, gameService);
    }
}
