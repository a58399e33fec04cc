-- 预置的“禁用新增”“禁用修改”业务角色（perm_busirole），受控配置项的页面加入其禁用权限；预置时不含页面
INSERT INTO T_PERM_BUSIROLE (FID, FNUMBER, FNAME) VALUES (1407814994422136832, 'ricc_disableadd', '禁用新增');
INSERT INTO T_PERM_BUSIROLE (FID, FNUMBER, FNAME) VALUES (1407809474541912064, 'ricc_disableedit', '禁用修改');
