package ranger;

/**
 * A fixed pool of actors: pop takes a free one and appends it to the used list, push returns it.
 * The used list runs oldest first. A released actor keeps its next link, so a loop standing on
 * it goes on; free actors are handed out first in, first out, so it is not reused at once.
 */
public final class ActorList {
   private Actor[] free;
   private int freeHead;
   private int freeCount;
   private Actor head;
   private Actor tail;

   public ActorList(Actor[] pool) {
      // Copied, so later changes to the caller's array do not touch the pool.
      this.free = new Actor[pool.length];
      for(int i = 0; i < pool.length; ++i) {
         this.free[i] = pool[i];
      }
      this.freeCount = pool.length;
   }

   public final Actor pop() {
      if(this.freeCount == 0) {
         return null;
      }
      Actor actor = this.free[this.freeHead];
      this.free[this.freeHead] = null;
      // The free list is a ring: actors are taken from freeHead and returned behind the last free
      // one.
      this.freeHead = (this.freeHead + 1) % this.free.length;
      --this.freeCount;
      actor.prevLink = this.tail;
      actor.nextLink = null;
      if(this.tail == null) {
         this.head = actor;
      } else {
         this.tail.nextLink = actor;
      }
      this.tail = actor;
      return actor;
   }

   public final void push(Actor actor) {
      if(actor.prevLink == null) {
         this.head = actor.nextLink;
      } else {
         actor.prevLink.nextLink = actor.nextLink;
      }
      if(actor.nextLink == null) {
         this.tail = actor.prevLink;
      } else {
         actor.nextLink.prevLink = actor.prevLink;
      }
      // nextLink is kept for loops standing on this actor. Only an actor in the used list may be
      // pushed.
      actor.prevLink = null;
      this.free[(this.freeHead + this.freeCount) % this.free.length] = actor;
      ++this.freeCount;
   }

   public final Actor first() {
      return this.head;
   }
}
