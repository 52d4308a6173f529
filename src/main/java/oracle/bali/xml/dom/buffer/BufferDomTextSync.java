package oracle.bali.xml.dom.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.textsync.BufferChange;
import oracle.bali.xml.dom.buffer.textsync.Reformatter;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.share.ReverseListIterator;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.events.MutationEvent;

/**
 * Performs text sync between DOM changes and the text buffer.
 */
public class BufferDomTextSync
{
  public BufferDomTextSync(BufferDomModel model)
  {
    initialize();
    _model = model;
  }



  /**
   * Given a DOM change and its corresponding MutationEvent, record the
   * appropriate text sync for the underlying buffer.
   * @param domChange the DOM change that just occurred
   * @param mEvent the corresponding MutationEvent
   */
  public void handleChange(
    DomChange domChange,
    MutationEvent mEvent)
  {
    // WhitespaceHandlers can use this to determine when to cache
    // heavyweight computations
    _model.getWhitespaceHandler().beginCacheablePeriod();

    // first, build a context and a handler
    TextSyncContext context = new TextSyncContext(_model, mEvent, domChange);
    SyncToTextDomChangeHandler handler =
      new SyncToTextDomChangeHandler(context);

    // now sync that one change directly; the handler will perform the
    // lion's share of the work
    try
    {
      // The buffer change is recorded in the finally block even if processing throws. This keeps
      // one entry per handled DOM change, which the rollback methods check against the last entry.
      domChange.process(handler);

      // remember the change, so that we can reformat it using the
      // collection of whitespace handler diffs that were recorded in
      // the context
      _reformatter.trackChange(domChange, context);
    }
    catch (RuntimeException re)
    {
      LogUtils.log(_LOGGER, Level.SEVERE,
        "Exception in text sync! model={0} change={1} event={2}",
        new Object [] {_model, domChange, mEvent}, re);
      // Rethrown after logging so the caller still sees the failure.
      throw re;
    }
    finally
    {
      // remember this change for later
      _bufferChanges.add(context.getBufferChange());

      // notify the WhitespaceHandler to discard any cached results it
      // held onto during the above processing
      _model.getWhitespaceHandler().endCacheablePeriod();
    }
  }



  /**
   * Checks that the given DOM change corresponds to the most recently
   * recorded buffer change and stops tracking it for reformatting.
   * @throws IllegalStateException if the last buffer change does not
   *         correspond to the given DOM change
   * @see #postRollbackChange
   */
  public void preRollbackChange(DomChange change)
  {
    // rollback the buffer change corresponding to the last DOM change
    // in the list
    int lastIdx = _bufferChanges.size() - 1;
    // With no recorded changes, lastIdx is -1 and get throws IndexOutOfBoundsException.
    BufferChange bufChange = (BufferChange)_bufferChanges.get(lastIdx);

    DomChange domChange = bufChange.getCorrespondingDomChange();
    // This is an identity comparison: only the same DomChange instance matches.
    if (change != domChange)
      throw new IllegalStateException(
        "Asked to rollback DOM change " + change + " but last " +
        "buffer change does not correspond! " +
        "Buffer change=" + bufChange);

    // remove the change from the reformatter
    _reformatter.untrackChange(domChange);
  }



  /**
   * Checks that the given DOM change corresponds to the most recently
   * recorded buffer change and forgets that buffer change.
   * @throws IllegalStateException if the last buffer change does not
   *         correspond to the given DOM change
   * @see #preRollbackChange
   */
  public void postRollbackChange(DomChange change)
  {
    // rollback the buffer change corresponding to the last DOM change
    // in the list
    int lastIdx = _bufferChanges.size() - 1;
    // Meant to follow preRollbackChange for the same change. That call stops reformat tracking;
    // this one drops the buffer change so applyChanges never applies it.
    BufferChange bufChange = (BufferChange)_bufferChanges.get(lastIdx);

    DomChange domChange = bufChange.getCorrespondingDomChange();
    if (change != domChange)
      throw new IllegalStateException(
        "Asked to rollback DOM change " + change + " but last " +
        "buffer change does not correspond! " +
        "Buffer change=" + bufChange);

    // forget about that buffer change since we're not allowed to
    // apply it again
    _bufferChanges.remove(lastIdx);
  }



  /**
   * Applies all recorded changes in recording order inside one buffer edit, so the returned
   * UndoableEdit covers all of them. Reformatting then runs once at the end.
   */
  public UndoableEdit applyChanges()
  {
    // WhitespaceHandlers can use this to determine when to cache
    // heavyweight computations
    _model.getWhitespaceHandler().beginCacheablePeriod();

    UndoableEdit ret;
    // Paired with endEdit in the finally block, so the edit is always closed even when a change
    // fails to apply.
    _buffer().beginEdit();
    try
    {
      BufferChange change = null;
      Object changeObj = null;
      _debugBuffer("before starting to apply changes");
      for (int i = 0; i < _bufferChanges.size(); i++)
      {
        changeObj = _bufferChanges.get(i);
        change = (BufferChange)changeObj;
        change.apply(_buffer());
        _debugBuffer("after change #" + i);
      }

      // see if we need to reformat at the current buffer indices; only
      // do this if we did one or more changes
      if (change != null)
      {
        // The reformat context is built for the last applied DOM change, so the reformatting's
        // related changes are attached to that change.
        TextSyncContext context = new ReformatTextSyncContext(
          _model, change.getCorrespondingDomChange());

        _reformatter.doReformatting(context, _buffer());
      }
    }
    finally
    {
      // clean up the buffer changes whether or not applying succeeds,
      // so that a problematic change is never reapplied later
      ret = _buffer().endEdit();

      // forget about the list of buffer changes
      _bufferChanges.clear();

      // and clean up the reformatter as well
      _reformatter.reset();

      // notify the WhitespaceHandler to discard any cached results it
      // held onto during the above processing
      _model.getWhitespaceHandler().endCacheablePeriod();
    }

    // and return the undo
    return ret;
  }



  private void _debugBuffer(String message)
  {
    // The guard avoids copying the whole buffer into a string unless FINEST logging is on.
    if (_LOGGER.isLoggable(Level.FINEST))
    {
      _LOGGER.log(Level.FINEST,
        "--- buffer {0} below ---\n{1}\n--- buffer {0} above ---",
        new Object [] {message, _buffer().getString(0, _buffer().getLength())});
    }
  }



  private TextBuffer _buffer()
  {
    return _model.getTextBuffer();
  }



  private void initialize()
  {
    _bufferChanges = new ArrayList();
    _reformatter = new Reformatter();
  }



  private List         _bufferChanges;
  private Reformatter  _reformatter;

  private final BufferDomModel  _model;

  private static final Logger  _LOGGER = Logger.getLogger(
    BufferDomTextSync.class.getName());

  /**
   * A TextSyncContext used when reformatting.  Related changes added
   * to it are collected and registered as a single related change on
   * the DOM change it was created for.
   */
  private static class ReformatTextSyncContext extends TextSyncContext
  {
    public ReformatTextSyncContext(
      BufferDomModel model,
      DomChange      change)
    {
      super(model, null, change);
      initialize();
      // The collector is registered with the DOM change when the context is built, so related
      // changes added later still undo and redo with it.
      change.addRelatedChange(_relatedHandler);
    }

    public void addRelatedChange(RelatedChange related)
    {
      _relatedHandler.add(related);
    }



    private void initialize()
    {
      _relatedHandler = new ReformatRelatedChange();
    }



    private ReformatRelatedChange  _relatedHandler;
  }



  /**
   * Groups the related changes made by reformatting into one related change. Redo replays them in
   * recorded order and undo in reverse; each call drives both the pre and post hook of every
   * member.
   */
  private static class ReformatRelatedChange extends RelatedChange
  {
    public void add(RelatedChange related)
    {
      _realChanges.add(related);
    }

    @Override
    public void postRedo(DomModel model, DomChange domChange)
    {
      Iterator itor = _realChanges.iterator();
      while (itor.hasNext())
      {
        RelatedChange rel = (RelatedChange)itor.next();
        rel.preRedo(model, domChange);
        rel.postRedo(model, domChange);
      }
    }
    @Override
    public void preUndo(DomModel model, DomChange domChange)
    {
      // Reverse order so undo exactly mirrors the order used by postRedo.
      Iterator itor = new ReverseListIterator(_realChanges);
      while (itor.hasNext())
      {
        RelatedChange rel = (RelatedChange)itor.next();
        rel.preUndo(model, domChange);
        rel.postUndo(model, domChange);
      }
    }

    private void initialize()
    {
      _realChanges = new ArrayList(2);
    }

    private ReformatRelatedChange()
    {
      initialize();
    }

    // List<RelatedChange>
    private List  _realChanges;
  }
}
