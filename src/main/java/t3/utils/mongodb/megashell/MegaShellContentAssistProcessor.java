/*
 * An Eclipse content-assist processor that also exposes a MongoDbAutoCompleter through a getter.
 */
package t3.utils.mongodb.megashell;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

public interface MegaShellContentAssistProcessor
      extends IContentAssistProcessor
//=================================================================================================
{
   MongoDbAutoCompleter getMongoDbAutoCompleter();
}
