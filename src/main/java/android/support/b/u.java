/*
 * Starts a delayed change on a ViewGroup and tracks y objects per ViewGroup. The public a(group,
 * transition) rejects a group that is already pending or for which ah.G returns false. Otherwise
 * it marks the group pending, substitutes the default d for null and takes chosen.h(). It runs c
 * on the group, clears its m entry and registers listener a. On the group's next pre-draw, the
 * listener adds chosen to this thread's running list and starts it; on detach it calls b(group)
 * and a(true) instead. Either path first unregisters the listener and clears the pending mark.
 */
package android.support.b;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

@TargetApi(14)
class u {
   private static final String[] b = new String[0];
   private static String c = "TransitionManager";
   /**
    * Used by a(group, transition) whenever the caller passes null.
    */
   private static y d = new b();
   /**
    * Each thread keeps its own map, held only weakly, so a map that no caller still holds can be
    * collected and replaced by an empty one.
    */
   private static ThreadLocal<WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<y>>>> e = new ThreadLocal();
   /**
    * Groups between a(group, transition) and their listener's first pre-draw or detach callback.
    * While a group is listed, further calls for it are ignored.
    */
   static ArrayList<ViewGroup> a = new ArrayList();

   /**
    * Returns this thread's map, building and storing a new empty one when none was set or the old
    * one was collected. Callers must keep the returned reference while they use it.
    */
   static android.support.v4.e.a<ViewGroup, ArrayList<y>> a() {
      WeakReference reference = (WeakReference)e.get();
      if(reference == null || reference.get() == null) {
         android.support.v4.e.a transitions = new android.support.v4.e.a();
         reference = new WeakReference(transitions);
         e.set(reference);
      }

      return (android.support.v4.e.a)reference.get();
   }

   /**
    * Registers one listener object for both callbacks, so whichever fires first can remove both
    * registrations together. A null argument registers nothing.
    */
   private static void b(ViewGroup group, y transition) {
      if(transition != null && group != null) {
         u.a listener = new u.a(transition, group);
         group.addOnAttachStateChangeListener(listener);
         group.getViewTreeObserver().addOnPreDrawListener(listener);
      }
   }

   /**
    * Calls a(View) on every y already running for the group, then a(group, true) on the new one,
    * then a() on the group's current m if there is one. a(group, transition) runs this before it
    * passes null to m.a for the group.
    */
   private static void c(ViewGroup group, y transition) {
      ArrayList running = (ArrayList)a().get(group);
      if(running != null && running.size() > 0) {
         Iterator iterator = running.iterator();

         while(iterator.hasNext()) {
            y current = (y)iterator.next();
            current.a((View)group);
         }
      }

      if(transition != null) {
         transition.a(group, true);
      }

      m current = m.a(group);
      if(current != null) {
         current.a();
      }

   }

   public static void a(ViewGroup group, y transition) {
      // A group already in the pending list is skipped, so repeated calls before the next frame
      // start only one change.
      if(!a.contains(group) && android.support.v4.view.ah.G(group)) {
         a.add(group);
         y chosen;
         if(transition == null) {
            chosen = d;
         } else {
            chosen = transition;
         }

         // From here on, chosen refers only to the object returned by h(). Every later step, and
         // the listener, uses that object.
         chosen = chosen.h();
         c(group, chosen);
         m.a(group, (m)null);
         b(group, chosen);
      }
   }

   /**
    * Holds the y and group for one pending change. Only the first of onPreDraw or
    * onViewDetachedFromWindow does the work, because each starts by removing both registrations.
    */
   private static class a implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
      y a;
      ViewGroup b;

      a(y transition, ViewGroup group) {
         this.a = transition;
         this.b = group;
      }

      private void a() {
         this.b.getViewTreeObserver().removeOnPreDrawListener(this);
         this.b.removeOnAttachStateChangeListener(this);
      }

      @Override
      public void onViewAttachedToWindow(View view) {
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
         // Unregisters and clears the pending mark first, so a later a(group, transition) for this
         // group is accepted again.
         this.a();
         u.a.remove(this.b);
         ArrayList running = (ArrayList)u.a().get(this.b);
         if(running != null && running.size() > 0) {
            Iterator iterator = running.iterator();

            while(iterator.hasNext()) {
               y current = (y)iterator.next();
               current.b(this.b);
            }
         }

         // The y held here is never added to the running list on this path.
         this.a.a(true);
      }

      @Override
      public boolean onPreDraw() {
         this.a();
         u.a.remove(this.b);
         final android.support.v4.e.a transitions = u.a();
         ArrayList running = (ArrayList)transitions.get(this.b);
         ArrayList previous;
         // Takes the snapshot of earlier entries before this.a is added, so the loop below reaches
         // only the older y objects. With running = [p, q], previous = [p, q], running then
         // becomes [p, q, this.a], and b(group) is called on p and q only.
         if(running == null) {
            running = new ArrayList();
            transitions.put(this.b, running);
            previous = null;
         } else if(running.size() > 0) {
            previous = new ArrayList(running);
         } else {
            previous = null;
         }

         running.add(this.a);
         // The callback looks up the group's list again in the map captured above, so it removes
         // the finished object even after the list has changed.
         this.a.a(new y.c() {
            @Override
            public void a(y finished) {
               ((ArrayList)transitions.get(a.this.b)).remove(finished);
            }
         });
         this.a.a(this.b, false);
         if(previous != null) {
            Iterator iterator = previous.iterator();

            while(iterator.hasNext()) {
               y current = (y)iterator.next();
               current.b(this.b);
            }
         }

         this.a.a(this.b);
         // Returning true lets the current drawing pass go ahead.
         return true;
      }
   }
}
