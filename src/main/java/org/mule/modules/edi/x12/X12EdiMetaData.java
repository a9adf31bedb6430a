/*
 * Supplies Mule metadata for the X12 module: the keys come from the base class, and each key's
 * shape is built by X12MetaDataBuilder from the module's combined and acknowledgment schemas.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEdiMetaData;

import java.util.List;

import javax.inject.Inject;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DynamicObjectBuilder;

public class X12EdiMetaData extends BaseEdiMetaData
{
	/**
	 * Injected by the container; setModule allows manual wiring, and getMetaData needs it set
	 * before use.
	 */
	@Inject
	protected X12EdiModule module;
	
	/**
	 * @return instance of the associated connector
	 */
	@Override
	public X12EdiModule getModule()
	{
		return module;
	}
	public void setModule(X12EdiModule module)
	{
		this.module = module;
	}
	
	@Override
	public List<MetaDataKey> getMetaDataKeys()
	{
		return getStandardMetaDataKeys();
	}
	
	@Override
	public MetaData getMetaData(MetaDataKey metaDataKey)
	{
        DynamicObjectBuilder<?> dynamicObject = new DefaultMetaDataBuilder().createDynamicObject(metaDataKey.getId());

        // A new builder is created on every call, so current module schemas are used each time.
        X12MetaDataBuilder builder = new X12MetaDataBuilder(module.getCombinedSchema(), module.acknowledgmentSchema());
        // "InMessage" builds with true and "OutMessage" with false; any other id yields a dynamic
        // object with nothing added.
        if( "InMessage".equals( metaDataKey.getId() ) ){
            builder.build( dynamicObject, true, module.isGenerate999Acks() );
        } else if( "OutMessage".equals( metaDataKey.getId() ) )
            builder.build( dynamicObject, false, module.isGenerate999Acks() );

        MetaDataModel model = dynamicObject.build();
        return new DefaultMetaData(model);
	}
}
