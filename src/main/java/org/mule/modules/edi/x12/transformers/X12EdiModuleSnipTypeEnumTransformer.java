/*
 * Converts a String payload into the X12EdiModule.SnipType constant of the same name, and
 * registers as a discoverable String-to-SnipType transformer ranked by its priority weighting.
 */
package org.mule.modules.edi.x12.transformers;

import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.modules.edi.x12.X12EdiModule;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

public class X12EdiModuleSnipTypeEnumTransformer extends AbstractTransformer implements DiscoverableTransformer
{

	/**
	 * Default weighting used when ranking this transformer against other candidates.
	 */
	private int weighting = 1;
	
	public X12EdiModuleSnipTypeEnumTransformer() {
		registerSourceType(DataTypeFactory.create(String.class));
		setReturnClass(X12EdiModule.SnipType.class);
		this.setName( "X12EdiModuleSnipTypeEnumTransformer" );
	}
	
	@Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        // Enum.valueOf needs an exact, case-sensitive constant name and throws
        // IllegalArgumentException for unknown names and NullPointerException for null.
        return Enum.valueOf( X12EdiModule.SnipType.class, (String)src);
    }

	@Override
	public int getPriorityWeighting() {
		return weighting;
	}
	@Override
	public void setPriorityWeighting(int weighting) {
		this.weighting = weighting;		
	}
}
