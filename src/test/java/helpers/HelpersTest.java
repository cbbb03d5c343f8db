/*
 * Checks compat and executor helpers under Robolectric by changing or reading Android state
 * through shadows and comparing each helper's answer with it. DefaultTaskExecutor gets a real
 * four-thread pool for disk work, which must still run in submission order without overlap, and
 * its main-thread work must wait for the main looper.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import compat.NotificationManagerCompat;
import concurrent.DefaultTaskExecutor;
import graphics.DrawableCompat;
import resources.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The helper packages. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsEnabledFollowsNotificationManager() {
        // The shadowed manager reports notifications as enabled by default.
        // NotificationManagerCompat.from is called again after the shadow's flag is cleared, and
        // its answer must follow.
        assertTrue(NotificationManagerCompat.from(context).areNotificationsEnabled());
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(NotificationManagerCompat.from(context).areNotificationsEnabled());
    }

    @Test
    public void drawableTintAndUnwrap() {
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        assertFalse(drawable.isStateful());
        DrawableCompat.setTintList(drawable, context.getColorStateList(android.R.color.primary_text_light));
        // A plain color drawable starts out not stateful. primary_text_light has a color per
        // state, so tinting with it makes the drawable report stateful.
        assertTrue(drawable.isStateful());
        // unwrap must hand back the very same object, so setTintList tinted the drawable itself.
        assertSame(drawable, DrawableCompat.unwrap(drawable));
    }

    @Test
    public void colorStateListComesFromResources() {
        ColorStateList list = ResourcesCompat.getColorStateList(context.getResources(),
                android.R.color.primary_text_light, context.getTheme());
        assertTrue(list.isStateful());
        // Two lookups need not give the same instance, so their default colors are compared
        // instead.
        assertEquals(context.getColorStateList(android.R.color.primary_text_light).getDefaultColor(), list.getDefaultColor());
    }

    @Test
    public void diskWorkRunsOneTaskAfterAnotherInOrder() throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        DefaultTaskExecutor executor = new DefaultTaskExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        // running counts the tasks inside the body at this moment; overlaps counts each time a
        // task entered while another was still inside.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            int task = i;
            executor.executeOnDiskIO(() -> {
                if (running.incrementAndGet() > 1) overlaps.incrementAndGet();
                try {
                    // A short sleep widens each task's window, so any parallel run on the four
                    // threads would show up as an overlap.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                order.add(task);
                running.decrementAndGet();
            });
        }
        // Waits at most 500 × 10 ms = 5 s for all 20 entries. Running out of time does not fail
        // here; the assertions below do.
        for (int wait = 0; order.size() < 20 && wait < 500; wait++) Thread.sleep(10);
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));

        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) expected.add(i);
        assertEquals(expected, order);
        assertEquals(0, overlaps.get());
    }

    @Test
    public void mainThreadWorkRunsOnMainLooper() {
        DefaultTaskExecutor executor = new DefaultTaskExecutor(Runnable::run);
        List<Thread> ranOn = new ArrayList<>();
        executor.postToMainThread(() -> ranOn.add(Thread.currentThread()));
        executor.getMainThreadExecutor().execute(() -> ranOn.add(Thread.currentThread()));
        // Neither posted task has run yet, whether posted directly or through the main-thread
        // executor. Both wait until the main looper is idled.
        assertTrue(ranOn.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ranOn.size());
        assertSame(Looper.getMainLooper().getThread(), ranOn.get(0));
        assertSame(Looper.getMainLooper().getThread(), ranOn.get(1));
    }
}
