create table orders (id int primary key, item varchar(64), amount int);
insert into orders values (1, 'book', 2);
insert into orders values (2, 'book', 1);
insert into orders values (3, 'pen', 5);
