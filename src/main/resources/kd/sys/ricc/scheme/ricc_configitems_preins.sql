-- 预置的元数据导出配置项（ricc_configitems 1372332741948866560）：元数据打包写入传输包分录，同步时按自定义引入插件部署元数据
INSERT INTO T_RICC_CONFIGITEMS (FID, FNUMBER, FNAME, FIMPORTTYPE, FPLUGIN, FENABLE, FISPRESET) VALUES (1372332741948866560, 'ricc_metadata_export', '元数据', 'custom', 'kd.sys.ricc.business.datapacket.core.impl.metadata.MetaDataDeployImpl', '1', '1');
