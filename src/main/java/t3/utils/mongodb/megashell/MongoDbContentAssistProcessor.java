/*
 * Connects a MongoDbAutoCompleter to JFace content assist. On each request it gives the completer
 * the document text from the start up to the caret, along with the caret offset, and returns the
 * proposals unchanged. Typing '.' opens the proposals by itself. Context information is not
 * offered, so the hooks for it return null. The completer is fixed at construction and stays
 * reachable through the getter.
 */
package t3.utils.mongodb.megashell;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.pmw.tinylog.Logger;

/**
 * Content assist for a shell editor: proposes what the auto-completer computes for the text before
 * the caret, and opens by itself after a dot.
 */
public class MongoDbContentAssistProcessor
      implements MegaShellContentAssistProcessor
//=================================================================================================
{
   /**
    * Given once in the constructor; every proposal request goes through it.
    */
   private final MongoDbAutoCompleter mongoDbAutoCompleter;

   //------------------------------------------------------------------------------------------------
   public MongoDbContentAssistProcessor(MongoDbAutoCompleter mongoDbAutoCompleter)
   //------------------------------------------------------------------------------------------------
   {
      this.mongoDbAutoCompleter = mongoDbAutoCompleter;
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public MongoDbAutoCompleter getMongoDbAutoCompleter()
   //------------------------------------------------------------------------------------------------
   {
      return mongoDbAutoCompleter;
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
   //------------------------------------------------------------------------------------------------
   {
      try
      {
         // Only the text before the caret is passed, so the completer never sees what follows it.
         // For example, with "db.us|" the offset is 5 and get(0, 5) yields "db.us".
         return mongoDbAutoCompleter.computeCompletionProposals(viewer.getDocument().get(0, offset), offset);
      }
      catch (BadLocationException e)
      {
         // get throws BadLocationException when the offset lies outside the document. The request
         // then gives an empty array rather than null, so the viewer simply shows no proposals.
         Logger.warn(e, "No completion at offset " + offset + ".");
         return new ICompletionProposal[0];
      }
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
   //------------------------------------------------------------------------------------------------
   {
      // Null means this processor supplies no context information.
      return null;
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public char[] getCompletionProposalAutoActivationCharacters()
   //------------------------------------------------------------------------------------------------
   {
      // The only auto-activation character: proposals pop up right after typing "db." or
      // "db.coll.", without a key combination.
      return new char[] { '.' };
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public char[] getContextInformationAutoActivationCharacters()
   //------------------------------------------------------------------------------------------------
   {
      // Null because context information is never offered, so nothing should trigger it.
      return null;
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public String getErrorMessage()
   //------------------------------------------------------------------------------------------------
   {
      return null;
   }
   //------------------------------------------------------------------------------------------------
   @Override
   public IContextInformationValidator getContextInformationValidator()
   //------------------------------------------------------------------------------------------------
   {
      // No validator is needed, since no context information is ever shown.
      return null;
   }
}
